// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemServiceIterator {
	boolean hasNext() throws TeamRepositoryException;

	IItem next() throws TeamRepositoryException;
}
