// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IChangeEventService {
	/** Stores the event in the repository. */
	void save(IChangeEvent event) throws TeamRepositoryException;
}
