// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemQueryResult {
	boolean hasNext() throws TeamRepositoryException;

	IItemHandle nextHandle() throws TeamRepositoryException;

	void close() throws TeamRepositoryException;
}
