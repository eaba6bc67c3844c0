// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.links.service.internal;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemModel;
import com.ibm.team.repository.common.model.ItemType;

/** A link item: its link type id ("name") and the items at its source and target. */
public class Link extends Item implements ILink {

	static final EPackage PACKAGE = ItemModel.createPackage("links", "com.ibm.team.links"); //$NON-NLS-1$ //$NON-NLS-2$
	static final EClass LINK_HANDLE = ItemModel.createClass(PACKAGE, "LinkHandle", false, ItemModel.ITEM_HANDLE); //$NON-NLS-1$
	static final EClass LINK = ItemModel.createClass(PACKAGE, "Link", false, ItemModel.ITEM); //$NON-NLS-1$
	static {
		ItemModel.attribute(LINK, "name", EcorePackage.Literals.ESTRING); //$NON-NLS-1$
		ItemModel.reference(LINK, "source", ItemModel.ITEM_HANDLE, false, false); //$NON-NLS-1$
		ItemModel.reference(LINK, "target", ItemModel.ITEM_HANDLE, false, false); //$NON-NLS-1$
	}
	public static final ItemType ITEM_TYPE = new ItemType("Link", "com.ibm.team.links", LINK, Link::new, LINK_HANDLE, //$NON-NLS-1$ //$NON-NLS-2$
			LinkHandle::new);

	public Link() {
		super(LINK);
	}

	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	public IItemReference getSourceRef() {
		return new ItemReference((IItemHandle) get("source")); //$NON-NLS-1$
	}

	@Override
	public IItemReference getTargetRef() {
		return new ItemReference((IItemHandle) get("target")); //$NON-NLS-1$
	}

	public static class LinkHandle extends ItemHandle {
		public LinkHandle() {
			super(LINK_HANDLE);
		}
	}

	/** A reference to an item, by its handle. */
	public static class ItemReference implements IItemReference {
		private final IItemHandle item;

		public ItemReference(IItemHandle item) {
			this.item = Item.toHandle(item);
		}

		@Override
		public boolean isItemReference() {
			return true;
		}

		@Override
		public IItemHandle getReferencedItem() {
			return item;
		}
	}
}
