/*
 * A named group of report parameters. There is no setter for the members, so the list returned by
 * getParameters for the key "parameters" is the only way to reach them.
 */
package com.ibm.team.reports.common.internal.dto;

import java.util.List;

import com.ibm.team.reports.common.dto.IReportParameter;
import com.ibm.team.reports.common.dto.IReportParameterGroup;

public class ReportParameterGroupDTO extends ReportBaseParameterDTO implements IReportParameterGroup {

	public ReportParameterGroupDTO() {
		super(DtoFactory.PARAMETER_GROUP);
	}

	@Override
	public List<IReportParameter> getParameters() {
		return list("parameters"); //$NON-NLS-1$
	}
}
