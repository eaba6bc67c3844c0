// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.UUID;

/** The repository: the current state of every item, in memory. */
public final class ItemStore {

	public static final ItemStore INSTANCE = new ItemStore();

	private final Map<UUID, Item> items = new LinkedHashMap<>();

	private ItemStore() {
	}

	/** A read-only copy of the current state, or null when there is no such item. */
	public synchronized Item fetch(UUID itemId) {
		Item item = items.get(itemId);
		return item == null ? null : item.copy();
	}

	/** Stores a new state of the item; fails when the item was saved since this copy was taken. */
	public synchronized Item save(Item item) throws StaleDataException {
		Item current = items.get(item.getItemId());
		if (current != null && !Objects.equals(current.getStateId(), item.getStateId()))
			throw new StaleDataException("Stale data for item " + item.getItemId()); //$NON-NLS-1$
		Item state = item.copy();
		state.setStateId(UUID.generate());
		state.setModified(new Date());
		state.setWorkingCopy(false);
		items.put(state.getItemId(), state);
		return state.copy();
	}

	public synchronized boolean delete(UUID itemId) {
		return items.remove(itemId) != null;
	}

	/** The stored states of every item of the type (null: of every type). Callers must not change them. */
	public synchronized List<Item> all(IItemType type) {
		List<Item> result = new ArrayList<>();
		for (Item item : items.values()) {
			if (type == null || item.getItemType() == type)
				result.add(item);
		}
		return result;
	}
}
