/*
 * A saved query of a report. It links a query UUID to a report and a folder by UUID and carries a
 * name, a description and an engine. Parameter settings are kept as two string lists; among the
 * single values, only the report UUID can be read back.
 */
package com.ibm.team.reports.common.internal.dto;

import java.util.List;

import com.ibm.team.reports.common.dto.IReportEngineDescriptor;

public class ReportQueryDescriptorDTO extends BaseDTO {

	public ReportQueryDescriptorDTO() {
		super(DtoFactory.QUERY);
	}

	public void setQueryUUID(String queryUUID) {
		set("queryUUID", queryUUID); //$NON-NLS-1$
	}

	public void setName(String name) {
		set("name", name); //$NON-NLS-1$
	}

	public void setDescription(String description) {
		set("description", description); //$NON-NLS-1$
	}

	public String getReportUUID() {
		return (String) get("reportUUID"); //$NON-NLS-1$
	}

	public void setReportUUID(String reportUUID) {
		set("reportUUID", reportUUID); //$NON-NLS-1$
	}

	public void setFolderUUID(String folderUUID) {
		set("folderUUID", folderUUID); //$NON-NLS-1$
	}

	/** Parameter names, in the order of {@link #getParameterValues()}. */
	public List<String> getParameterNames() {
		return list("parameterNames"); //$NON-NLS-1$
	}

	public List<String> getParameterValues() {
		// Index i of this list belongs to index i of getParameterNames, so both lists must be
		// filled in the same order and to the same length.
		return list("parameterValues"); //$NON-NLS-1$
	}

	public void setEngine(IReportEngineDescriptor engine) {
		setContained("engine", engine); //$NON-NLS-1$
	}
}
