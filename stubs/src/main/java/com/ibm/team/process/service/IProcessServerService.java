// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.service;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProcessServerService {
	IServerProcess getServerProcess(IProcessArea processArea);

	/** The current iteration of the development line, preceded by its enclosing iterations (top first). */
	IIteration[] getCurrentIterations(IDevelopmentLineHandle developmentLine) throws TeamRepositoryException;
}
