// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemModel;
import com.ibm.team.repository.common.model.ItemStore;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

/** The items of the repository, kept by {@link ItemStore}. */
public class RepositoryItemService extends AbstractService implements IRepositoryItemService {

	private static final EClass ROOT_HANDLE = ItemModel.createClass(ItemModel.REPOSITORY, "RepositoryRootHandle", false, ItemModel.ITEM_HANDLE); //$NON-NLS-1$
	private static final EClass ROOT = ItemModel.createClass(ItemModel.REPOSITORY, "RepositoryRoot", false, ItemModel.ITEM); //$NON-NLS-1$
	private static final IItemType ROOT_TYPE = new ItemType("RepositoryRoot", "com.ibm.team.repository", ROOT, () -> new Item(ROOT), //$NON-NLS-1$ //$NON-NLS-2$
			ROOT_HANDLE, () -> new ItemHandle(ROOT_HANDLE));
	private static final IItemHandle ROOT_ITEM = ROOT_TYPE.createItemHandle(UUID.generate(), null);

	@Override
	public IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException {
		// This stub ignores the properties argument and always returns the whole stored item,
		// whereas the platform's repository item service fetches only the properties listed.
		Item item = ItemStore.INSTANCE.fetch(handle.getItemId());
		if (item == null || item.getItemType() != handle.getItemType())
			throw new ItemNotFoundException("No item " + handle.getItemId() + " of type " + handle.getItemType()); //$NON-NLS-1$ //$NON-NLS-2$
		return item;
	}

	@Override
	public IItem saveItem(IItem item) throws TeamRepositoryException {
		if (!item.isWorkingCopy())
			throw new IllegalArgumentException("Only a working copy can be saved: " + item); //$NON-NLS-1$
		return ItemStore.INSTANCE.save((Item) item);
	}

	@Override
	public IItem saveItemInTxn(IItem item) throws TeamRepositoryException {
		return saveItem(item);
	}

	@Override
	public void deleteItem(IItemHandle handle) throws TeamRepositoryException {
		if (!ItemStore.INSTANCE.delete(handle.getItemId()))
			throw new ItemNotFoundException("No item " + handle.getItemId() + " of type " + handle.getItemType()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public IItemHandle getRepositoryRoot() {
		return ROOT_ITEM;
	}
}
