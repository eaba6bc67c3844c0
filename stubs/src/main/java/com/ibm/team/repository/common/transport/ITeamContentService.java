// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.transport;

import java.io.IOException;

import com.ibm.team.repository.common.TeamRepositoryException;

/** A service that serves (and accepts) content by URI. */
public interface ITeamContentService {
	TeamContent get(String uri) throws IOException, TeamRepositoryException;

	void put(TeamContent content) throws IOException, TeamRepositoryException;
}
