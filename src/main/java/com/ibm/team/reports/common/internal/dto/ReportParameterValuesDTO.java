/*
 * The values offered for one named parameter. The value strings and their labels are two lists
 * under separate keys, and an int of flags is stored under "flags". Children holds further
 * IReportParameterValues, so the values form a tree.
 */
package com.ibm.team.reports.common.internal.dto;

import java.util.List;

import com.ibm.team.reports.common.dto.IReportParameterValues;

public class ReportParameterValuesDTO extends BaseDTO implements IReportParameterValues {

	public ReportParameterValuesDTO() {
		super(DtoFactory.PARAMETER_VALUES);
	}

	@Override
	public String getParameterName() {
		return (String) get("parameterName"); //$NON-NLS-1$
	}

	@Override
	public void setParameterName(String parameterName) {
		set("parameterName", parameterName); //$NON-NLS-1$
	}

	@Override
	public int getFlags() {
		// The cast unboxes an Integer, so the stored value must be a non-null Integer of the kind
		// setFlags stores.
		return (Integer) get("flags"); //$NON-NLS-1$
	}

	@Override
	public void setFlags(int flags) {
		set("flags", flags); //$NON-NLS-1$
	}

	@Override
	public List<String> getValues() {
		return list("values"); //$NON-NLS-1$
	}

	@Override
	public List<String> getLabels() {
		return list("labels"); //$NON-NLS-1$
	}

	@Override
	public List<IReportParameterValues> getChildren() {
		return list("children"); //$NON-NLS-1$
	}
}
