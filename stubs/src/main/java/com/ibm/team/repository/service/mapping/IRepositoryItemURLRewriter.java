// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Rewrites the URLs held by items of one type when they are saved and fetched. */
public interface IRepositoryItemURLRewriter<T extends IItem> {
	void rewriteItemOnSave(IJPIMappingService mappingService, T item) throws TeamRepositoryException;

	void rewriteItemOnFetch(IJPIMappingService mappingService, T item) throws TeamRepositoryException;
}
