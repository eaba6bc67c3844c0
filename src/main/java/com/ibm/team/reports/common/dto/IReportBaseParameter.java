package com.ibm.team.reports.common.dto;

/**
 * A report parameter or a group of parameters, as a report engine describes it.
 */
public interface IReportBaseParameter {

	String getName();

	void setName(String name);

	/** The prompt text shown for the parameter or group. */
	String getLabel();

	void setLabel(String label);
}
