package com.ibm.team.reports.common.dto;

import java.util.List;

/**
 * The values (and their labels) that a report parameter can take. The flags are the data
 * warehouse field flags of the parameter; children hold the values of dependent parameters.
 */
public interface IReportParameterValues {

	String getParameterName();

	void setParameterName(String parameterName);

	int getFlags();

	void setFlags(int flags);

	List<String> getValues();

	List<String> getLabels();

	List<IReportParameterValues> getChildren();
}
