// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service;

import java.io.IOException;

/** What this server is and which Jazz Team Server it belongs to. */
public interface IServerDescriptionService {
	/** Whether this server is itself the Jazz Team Server. */
	boolean isThisApplication();

	/** The URI of the Jazz Team Server. */
	String getJazzTeamServerURI() throws IOException;
}
