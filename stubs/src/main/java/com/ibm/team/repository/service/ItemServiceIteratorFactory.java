// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service;

import java.util.NoSuchElementException;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public final class ItemServiceIteratorFactory {

	public static final ItemServiceIteratorFactory INSTANCE = new ItemServiceIteratorFactory();

	private ItemServiceIteratorFactory() {
	}

	/** Fetches the items of the handles, in their order, one at a time. */
	public IItemServiceIterator createFetchItemsIterator(final IRepositoryItemService itemService, final IItemHandle[] handles,
			final String[] properties) {
		return new IItemServiceIterator() {
			private int next;

			@Override
			public boolean hasNext() {
				return next < handles.length;
			}

			@Override
			public IItem next() throws TeamRepositoryException {
				if (!hasNext())
					throw new NoSuchElementException();
				return itemService.fetchItem(handles[next++], properties);
			}
		};
	}
}
