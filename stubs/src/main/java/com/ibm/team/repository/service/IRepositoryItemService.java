// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/** The items of the repository. Fetched items are read-only; save a working copy (IItem.getWorkingCopy()). */
public interface IRepositoryItemService {
	/** Selects every property of the item. */
	String[] COMPLETE = new String[0];

	/** The current state of the item (all of it, whatever properties are asked for); ItemNotFoundException when there is none. */
	IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException;

	/** Saves the working copy; answers the new state. StaleDataException when the item was saved since the copy was made. */
	IItem saveItem(IItem item) throws TeamRepositoryException;

	/** saveItem within the current transaction. */
	IItem saveItemInTxn(IItem item) throws TeamRepositoryException;

	void deleteItem(IItemHandle handle) throws TeamRepositoryException;

	/** The root item of the repository; its item id identifies this repository. */
	IItemHandle getRepositoryRoot();
}
