package com.ibm.team.reports.common.dto;

import java.util.List;

/**
 * The values of the parameters of a parameter group.
 */
public interface IReportParameterGroupValues {

	String getGroupName();

	void setGroupName(String groupName);

	List<IReportParameterValues> getParameters();
}
