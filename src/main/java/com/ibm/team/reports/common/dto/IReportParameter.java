package com.ibm.team.reports.common.dto;

/**
 * A report parameter. The type is one of the IReportEngineService.KIND_* codes.
 */
public interface IReportParameter extends IReportBaseParameter {

	int getType();

	void setType(int type);

	String getDefaultValue();

	void setDefaultValue(String defaultValue);

	boolean isRequired();

	void setRequired(boolean required);

	/** Whether the values are chosen from a list (see getParameterValues). */
	boolean isHasValueList();

	void setHasValueList(boolean hasValueList);
}
