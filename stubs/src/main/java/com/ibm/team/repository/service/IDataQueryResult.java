// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataRow;

public interface IDataQueryResult {
	boolean hasNext() throws TeamRepositoryException;

	IDataRow nextDataRow() throws TeamRepositoryException;
}
