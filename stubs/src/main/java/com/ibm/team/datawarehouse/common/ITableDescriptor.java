// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common;

import java.util.List;

public interface ITableDescriptor {
	String getName();

	/** The table name as written in SQL, qualified by its schema. */
	String getQualifiedDbName();

	ISnapshotDescriptor getSnapshotDescriptor();

	List<IFieldDescriptor> getFieldDescriptors();

	IFieldDescriptor getKeyFieldDescriptor();

	List<IFieldDescriptor> getOrderFieldDescriptors();

	OrderKind getOrderKind(IFieldDescriptor field);
}
