// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;

/** Runs data queries and hands their rows out in pages. */
public interface IQueryService {
	Object[] EMPTY_PARAMETERS = new Object[0];

	IDataQueryPage uncommittedQueryData(IDataQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;

	/** The page of the same result (token of an earlier page) starting at the position. */
	IDataQueryPage fetchPage(Object token, int startPosition, int pageSize) throws TeamRepositoryException;
}
