// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.common.advice;

import com.ibm.team.repository.common.TeamRepositoryException;

public class TeamOperationCanceledException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public TeamOperationCanceledException(String message) {
		super(message);
	}
}
