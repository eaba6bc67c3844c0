// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;

/** Runs queries over the current states of the stored items; parameters bind to the placeholders in creation order. */
public interface IServerQueryService {
	Object[] EMPTY_PARAMETERS = new Object[0];

	IItemQueryResult queryItems(IItemQuery query, Object[] parameters) throws TeamRepositoryException;

	IItemQueryResult queryItemsPermissionsUnAware(IItemQuery query, Object[] parameters) throws TeamRepositoryException;

	IDataQueryResult queryData(IDataQuery query, Object[] parameters) throws TeamRepositoryException;
}
