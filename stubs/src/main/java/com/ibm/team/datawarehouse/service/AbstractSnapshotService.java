// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service;

import java.sql.Timestamp;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/** A snapshot service whose subclass supplies the rows in fetchData. */
public abstract class AbstractSnapshotService extends AbstractService implements ISnapshotService {
	public Object[][] queryData(IDataDescriptor table, IFieldDescriptor[] selectedFields, IFieldDescriptor[] parameterFields,
			Object[][] parameterValues, int resultSetSize, int resultSetPosition, IFieldDescriptor timeField,
			Timestamp fromTime, Timestamp toTime) throws TeamRepositoryException {
		return fetchData(table, selectedFields, parameterFields, parameterValues, resultSetSize, resultSetPosition, timeField, fromTime, toTime);
	}

	protected abstract Object[][] fetchData(IDataDescriptor table, IFieldDescriptor[] selectedFields, IFieldDescriptor[] parameterFields,
			Object[][] parameterValues, int resultSetSize, int resultSetPosition, IFieldDescriptor timeField,
			Timestamp fromTime, Timestamp toTime) throws TeamRepositoryException;
}
