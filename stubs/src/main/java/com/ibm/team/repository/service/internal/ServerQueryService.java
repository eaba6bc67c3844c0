// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal;

import java.util.Iterator;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.query.DataQuery;
import com.ibm.team.repository.common.internal.query.ItemQuery;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

/** Runs queries over the item store; results are taken when the query runs. There are no read permissions here. */
public class ServerQueryService implements IServerQueryService {

	@Override
	public IItemQueryResult queryItems(IItemQuery query, Object[] parameters) throws TeamRepositoryException {
		Iterator<IItemHandle> handles = ((ItemQuery) query).run(parameters).iterator();
		return new IItemQueryResult() {
			@Override
			public boolean hasNext() {
				return handles.hasNext();
			}

			@Override
			public IItemHandle nextHandle() {
				return handles.next();
			}

			@Override
			public void close() {
			}
		};
	}

	@Override
	public IItemQueryResult queryItemsPermissionsUnAware(IItemQuery query, Object[] parameters) throws TeamRepositoryException {
		return queryItems(query, parameters);
	}

	@Override
	public IDataQueryResult queryData(IDataQuery query, Object[] parameters) throws TeamRepositoryException {
		Iterator<? extends IDataRow> rows = ((DataQuery) query).run(parameters).iterator();
		return new IDataQueryResult() {
			@Override
			public boolean hasNext() {
				return rows.hasNext();
			}

			@Override
			public IDataRow nextDataRow() {
				return rows.next();
			}
		};
	}
}
