// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.projectmove.internal.handler;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Iterates over repository items; next() may return null at the end. */
public interface RepositoryIterator<T> {
	boolean hasNext() throws TeamRepositoryException;

	T next() throws TeamRepositoryException;
}
