// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service;

import java.sql.Timestamp;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/** Supplies the rows of the tables of one snapshot. */
public interface ISnapshotService {
	/** The item id that stands for "no item". */
	UUID NULL_ID = UUID.valueOf("_0000000000000000000000"); //$NON-NLS-1$

	/**
	 * The rows (values in the order of selectedFields) of the table, or null for none. parameterValues
	 * holds the allowed values of each parameter field.
	 */
	Object[][] queryData(IDataDescriptor table, IFieldDescriptor[] selectedFields, IFieldDescriptor[] parameterFields,
			Object[][] parameterValues, int resultSetSize, int resultSetPosition, IFieldDescriptor timeField,
			Timestamp fromTime, Timestamp toTime) throws TeamRepositoryException;
}
