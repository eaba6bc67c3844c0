// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common;

import java.util.Date;

public interface IItem extends IItemHandle {
	IItem getWorkingCopy();

	boolean isWorkingCopy();

	boolean isNewItem();

	IItemHandle getItemHandle();

	UUID getContextId();

	void setContextId(UUID contextId);

	boolean isPropertySet(String propertyName);

	/** The time this state was saved. */
	Date modified();
}
