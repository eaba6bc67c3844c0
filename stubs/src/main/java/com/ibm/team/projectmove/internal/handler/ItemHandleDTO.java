// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.projectmove.internal.handler;

import com.ibm.team.repository.common.IItemHandle;

/** An item to copy when project areas move, and whether it is copied completely. */
public class ItemHandleDTO {
	private final IItemHandle itemHandle;
	private final boolean complete;

	public ItemHandleDTO(IItemHandle itemHandle, boolean complete) {
		this.itemHandle = itemHandle;
		this.complete = complete;
	}

	public IItemHandle getItemHandle() {
		return itemHandle;
	}

	public boolean isComplete() {
		return complete;
	}
}
