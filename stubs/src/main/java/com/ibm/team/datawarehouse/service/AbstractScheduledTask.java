// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/** A task that the host runs from time to time. */
public abstract class AbstractScheduledTask extends AbstractService {
	public abstract String getTaskId();

	protected long getCurrentTime() {
		return System.currentTimeMillis();
	}

	protected abstract void run() throws TeamRepositoryException;

	/** Runs the task once, as the host's scheduler does. */
	public final void execute() throws TeamRepositoryException {
		run();
	}
}
