// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common;

import java.util.List;

public interface ISnapshotDescriptor {
	String getName();

	/** The table with that name, or null. */
	ITableDescriptor getTableDescriptor(String name);

	List<ITableDescriptor> getTableDescriptors();
}
