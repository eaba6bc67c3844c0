/*
 * Describes one report by storing its UUID, id, name, description and sharing flag under fixed
 * keys. The engine is the only value given to setContained rather than set, because it is itself
 * an IReportEngineDescriptor object and not a plain value.
 */
package com.ibm.team.reports.common.internal.dto;

import com.ibm.team.reports.common.dto.IReportEngineDescriptor;

public class ReportDescriptorDTO extends BaseDTO {

	public ReportDescriptorDTO() {
		super(DtoFactory.REPORT);
	}

	public void setReportUUID(String reportUUID) {
		set("reportUUID", reportUUID); //$NON-NLS-1$
	}

	public void setReportId(String reportId) {
		set("reportId", reportId); //$NON-NLS-1$
	}

	public void setName(String name) {
		set("name", name); //$NON-NLS-1$
	}

	public void setDescription(String description) {
		set("description", description); //$NON-NLS-1$
	}

	public void setShared(boolean shared) {
		set("shared", shared); //$NON-NLS-1$
	}

	public void setEngine(IReportEngineDescriptor engine) {
		setContained("engine", engine); //$NON-NLS-1$
	}
}
