// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common;

public interface IFieldDescriptor {
	String getName();

	/** The column name as written in SQL. */
	String getDbName();

	FieldKind getFieldKind();

	int getFlags();

	AggregationKind getAggregationKind();

	/** The table this field refers to, or null for a plain column. */
	ITableDescriptor getReference();

	ITableDescriptor getTableDescriptor();
}
