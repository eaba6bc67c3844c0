// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.links.common.service;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ILinkService {
	/** The library of the given class (ILinkServiceLibrary), or null. */
	Object getServiceLibrary(Class<?> libraryClass);

	/** The saved links of any of the link types whose source is the reference. */
	ILink[] findAuditableLinksByNamesBySource(String[] linkTypeIds, IReference source) throws TeamRepositoryException;

	/** The saved links of any of the link types whose target is the reference. */
	ILink[] findAuditableLinksByNamesByTarget(String[] linkTypeIds, IReference target) throws TeamRepositoryException;

	void deleteAuditableLink(ILink link) throws TeamRepositoryException;

	ILink saveAuditableLinkInTxn(ILink link) throws TeamRepositoryException;
}
