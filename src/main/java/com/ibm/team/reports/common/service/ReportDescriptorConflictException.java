package com.ibm.team.reports.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Thrown when a report id is already taken by another report of the project area.
 */
public class ReportDescriptorConflictException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param reportId the conflicting report id
	 * @param exists whether the conflicting report exists (the callers always pass true)
	 */
	public ReportDescriptorConflictException(String reportId, boolean exists) {
		super("A report with the id " + reportId + " already exists"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
