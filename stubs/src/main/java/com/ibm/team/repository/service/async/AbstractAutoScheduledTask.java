// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/** A task the server runs again and again; each run calls runTask(). */
public abstract class AbstractAutoScheduledTask extends AbstractService {

	public abstract String getTaskId();

	protected abstract void runTask() throws TeamRepositoryException;

	/** One run of the task. */
	public void run() throws TeamRepositoryException {
		runTask();
	}
}
