/*
 * One report parameter. Besides the inherited name and label, it stores an int type code, a
 * default value as text, and the required and value-list flags under fixed keys.
 */
package com.ibm.team.reports.common.internal.dto;

import com.ibm.team.reports.common.dto.IReportParameter;

public class ReportParameterDTO extends ReportBaseParameterDTO implements IReportParameter {

	public ReportParameterDTO() {
		super(DtoFactory.PARAMETER);
	}

	@Override
	public int getType() {
		// The cast unboxes an Integer, so get("type") must return a non-null Integer of the kind
		// setType stores. isRequired and isHasValueList unbox Boolean in the same way.
		return (Integer) get("type"); //$NON-NLS-1$
	}

	@Override
	public void setType(int type) {
		set("type", type); //$NON-NLS-1$
	}

	@Override
	public String getDefaultValue() {
		return (String) get("defaultValue"); //$NON-NLS-1$
	}

	@Override
	public void setDefaultValue(String defaultValue) {
		set("defaultValue", defaultValue); //$NON-NLS-1$
	}

	@Override
	public boolean isRequired() {
		return (Boolean) get("required"); //$NON-NLS-1$
	}

	@Override
	public void setRequired(boolean required) {
		set("required", required); //$NON-NLS-1$
	}

	@Override
	public boolean isHasValueList() {
		return (Boolean) get("hasValueList"); //$NON-NLS-1$
	}

	@Override
	public void setHasValueList(boolean hasValueList) {
		set("hasValueList", hasValueList); //$NON-NLS-1$
	}
}
