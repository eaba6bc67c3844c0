// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.model;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;

public class ChangeEvent extends Item implements IChangeEvent {

	private static final EClass HANDLE_CLASS = ItemModel.createClass(ItemModel.REPOSITORY, "ChangeEventHandle", false, ItemModel.ITEM_HANDLE); //$NON-NLS-1$
	private static final EClass ITEM_CLASS = ItemModel.createClass(ItemModel.REPOSITORY, "ChangeEvent", false, ItemModel.ITEM); //$NON-NLS-1$
	static {
		for (String name : new String[] { "category", "ownerNamespace", TITLE_PROPERTY, DESCRIPTION_PROPERTY }) //$NON-NLS-1$ //$NON-NLS-2$
			ItemModel.attribute(ITEM_CLASS, name, EcorePackage.Literals.ESTRING);
		ItemModel.attribute(ITEM_CLASS, "time", EcorePackage.Literals.EDATE); //$NON-NLS-1$
		for (String name : new String[] { "item", "author", "processArea" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			ItemModel.reference(ITEM_CLASS, name, ItemModel.ITEM_HANDLE, false, false);
	}

	public static final IItemType ITEM_TYPE = new ItemType("ChangeEvent", "com.ibm.team.repository", ITEM_CLASS, ChangeEvent::new, //$NON-NLS-1$ //$NON-NLS-2$
			HANDLE_CLASS, () -> new ItemHandle(HANDLE_CLASS));

	public ChangeEvent() {
		super(ITEM_CLASS);
	}

	/** A new event (working copy) about the item. */
	public static IChangeEvent create(IItemHandle item) {
		ChangeEvent event = (ChangeEvent) ITEM_TYPE.createItem();
		event.set("item", Item.toHandle(item)); //$NON-NLS-1$
		return event;
	}

	@Override
	public void setAuthor(IContributorHandle author) {
		set("author", Item.toHandle(author)); //$NON-NLS-1$
	}

	@Override
	public void setCategory(String category) {
		set("category", category); //$NON-NLS-1$
	}

	@Override
	public void setTime(Timestamp time) {
		set("time", time); //$NON-NLS-1$
	}

	@Override
	public void setOwnerNamespace(String namespace) {
		set("ownerNamespace", namespace); //$NON-NLS-1$
	}

	@Override
	public void setTitle(String title) {
		set(TITLE_PROPERTY, title);
	}

	@Override
	public void setDescription(String description) {
		set(DESCRIPTION_PROPERTY, description);
	}

	@Override
	public void setProcessArea(IProcessAreaHandle processArea) {
		set("processArea", Item.toHandle(processArea)); //$NON-NLS-1$
	}
}
