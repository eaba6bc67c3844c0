// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Maps the URLs of repository resources to server-independent (JPI) form and back. */
public interface IJPIMappingService {
	String urlToJpi(String url) throws TeamRepositoryException;

	String jpiToUrl(String jpi) throws TeamRepositoryException;
}
