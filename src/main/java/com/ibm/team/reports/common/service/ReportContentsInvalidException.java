package com.ibm.team.reports.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Thrown by a report engine when the contents of a report cannot be used.
 */
public class ReportContentsInvalidException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public ReportContentsInvalidException(String message) {
		super(message);
	}

	public ReportContentsInvalidException(String message, Throwable cause) {
		super(message, cause);
	}
}
