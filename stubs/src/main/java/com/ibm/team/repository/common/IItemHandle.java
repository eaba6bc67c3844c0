// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common;

public interface IItemHandle {
	UUID getItemId();

	UUID getStateId();

	IItemType getItemType();

	boolean sameItemId(IItemHandle other);

	boolean hasFullState();

	IItem getFullState();
}
