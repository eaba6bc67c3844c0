// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;

/** The Jazz Team Server is named by System property jts.uri; without it, this server is its own. */
public class ServerDescriptionService extends AbstractService implements IServerDescriptionService {

	@Override
	public boolean isThisApplication() {
		return getJazzTeamServerURI().equals(getPublicRepositoryURL());
	}

	@Override
	public String getJazzTeamServerURI() {
		return System.getProperty("jts.uri", getPublicRepositoryURL()); //$NON-NLS-1$
	}
}
