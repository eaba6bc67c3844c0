package com.ibm.team.reports.service.internal.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

/**
 * Class which makes it easier to process IItemQueryResult.
 */
public class ResultIterator
{
	private final IItemQueryResult result;

	/**
	 * The query runs in the constructor, so callers must call close() when done; Util does this in
	 * finally blocks.
	 */
	public ResultIterator
	(
		IServerQueryService queryService,
		IItemQuery itemQuery,
		Object[] parameters		
	)
		throws TeamRepositoryException
	{
		// This modifies the caller's query object itself, before runQuery, so overrides of
		// runQuery already see distinct set.
		itemQuery.distinct();
		result = runQuery( queryService, itemQuery, parameters );
	}

	/**
	 * Extension point for modifying the effective scope of the query. The default implementation simply runs
	 * the input query. The input query and parameter list are the ones passed to this object's constructor.
	 */
	protected IItemQueryResult runQuery
	(
		IServerQueryService queryService,
		IItemQuery itemQuery,
		Object[] parameters
	)
		throws TeamRepositoryException
	{
		return queryService.queryItems( itemQuery, parameters );
	}

	public boolean hasNext()
		throws TeamRepositoryException
	{
		return result.hasNext();
	}

	public IItemHandle next()
		throws TeamRepositoryException
	{
		return result.nextHandle();
	}

	public void close()
		throws TeamRepositoryException
	{
		result.close();
	}
}
