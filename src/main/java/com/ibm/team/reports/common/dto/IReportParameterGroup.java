package com.ibm.team.reports.common.dto;

import java.util.List;

/**
 * A named group of report parameters.
 */
public interface IReportParameterGroup extends IReportBaseParameter {

	/** The parameters of the group (a mutable list). */
	List<IReportParameter> getParameters();
}
