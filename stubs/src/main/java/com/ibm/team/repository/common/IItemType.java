// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common;

public interface IItemType {
	String getName();

	String getNamespaceURI();

	IItem createItem();

	IItemHandle createItemHandle(UUID itemId, UUID stateId);

	/** The root query model of this type. */
	Object getQueryModel();
}
