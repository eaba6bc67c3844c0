package com.ibm.team.reports.common;

/**
 * Variables that report parameter values may hold.
 */
public final class ParameterVariables {

	public static final String CURRENT_CONTRIBUTOR = "{Current Contributor}"; //$NON-NLS-1$
	public static final String MY_TEAM_AREAS = "{My Team Areas}"; //$NON-NLS-1$

	/** The variables whose value depends on the user who runs the report. */
	public static final String[] CONTRIBUTOR_DEPENDENT_VARIABLES = { CURRENT_CONTRIBUTOR, MY_TEAM_AREAS };

	private ParameterVariables() {
	}
}
