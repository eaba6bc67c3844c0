// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query;

/** A page of the rows of a data query. */
public interface IDataQueryPage {
	int getSize();

	IDataRow getRow(int index);

	/** True when rows follow this page. */
	boolean hasNext();

	/** Identifies the query result for IQueryService.fetchPage. */
	Object getToken();

	int getNextStartPosition();
}
