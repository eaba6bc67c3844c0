// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal;

import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.query.DataQuery;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.service.IQueryService;

/** Runs data queries over the item store; the whole result is kept in the page token and handed out in pages. */
public class QueryService implements IQueryService {

	@Override
	public IDataQueryPage uncommittedQueryData(IDataQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException {
		return new Page(((DataQuery) query).run(parameters), 0, pageSize);
	}

	@Override
	public IDataQueryPage fetchPage(Object token, int startPosition, int pageSize) throws TeamRepositoryException {
		if (!(token instanceof List))
			throw new TeamRepositoryException("Unknown page token"); //$NON-NLS-1$
		return new Page((List<?>) token, startPosition, pageSize);
	}

	private static final class Page implements IDataQueryPage {
		private final List<?> rows;
		private final int start;
		private final int size;

		Page(List<?> rows, int start, int pageSize) {
			this.rows = rows;
			this.start = Math.max(0, Math.min(start, rows.size()));
			this.size = Math.min(Math.max(pageSize, 1), rows.size() - this.start);
		}

		@Override
		public int getSize() {
			return size;
		}

		@Override
		public IDataRow getRow(int index) {
			if (index < 0 || index >= size)
				throw new IndexOutOfBoundsException(index);
			return (IDataRow) rows.get(start + index);
		}

		@Override
		public boolean hasNext() {
			return start + size < rows.size();
		}

		@Override
		public Object getToken() {
			return rows;
		}

		@Override
		public int getNextStartPosition() {
			return start + size;
		}
	}
}
