// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.verifiers;

import org.eclipse.core.runtime.IStatus;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/** Checks the data of the repository. */
public abstract class AbstractRepositoryVerifier extends AbstractService {

	/** Checks; fails when the data is wrong. */
	public abstract void run() throws TeamRepositoryException;

	/** Checks at the level of detail; answers what was found. */
	public abstract IStatus verify(int level);
}
