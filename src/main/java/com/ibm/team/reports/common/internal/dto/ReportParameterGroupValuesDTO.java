/*
 * Holds the values for one parameter group, named by the string stored under "groupName". The
 * group's IReportParameterValues come from the list under "parameters", which has no setter of its
 * own.
 */
package com.ibm.team.reports.common.internal.dto;

import java.util.List;

import com.ibm.team.reports.common.dto.IReportParameterGroupValues;
import com.ibm.team.reports.common.dto.IReportParameterValues;

public class ReportParameterGroupValuesDTO extends BaseDTO implements IReportParameterGroupValues {

	public ReportParameterGroupValuesDTO() {
		super(DtoFactory.GROUP_VALUES);
	}

	@Override
	public String getGroupName() {
		return (String) get("groupName"); //$NON-NLS-1$
	}

	@Override
	public void setGroupName(String groupName) {
		set("groupName", groupName); //$NON-NLS-1$
	}

	@Override
	public List<IReportParameterValues> getParameters() {
		return list("parameters"); //$NON-NLS-1$
	}
}
