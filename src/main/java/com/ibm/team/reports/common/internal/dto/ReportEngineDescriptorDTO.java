/*
 * Names a report engine and a file extension, both stored as strings under "name" and
 * "fileExtension". The report and query descriptors attach an instance of this type through their
 * setEngine methods.
 */
package com.ibm.team.reports.common.internal.dto;

import com.ibm.team.reports.common.dto.IReportEngineDescriptor;

public class ReportEngineDescriptorDTO extends BaseDTO implements IReportEngineDescriptor {

	public ReportEngineDescriptorDTO() {
		super(DtoFactory.ENGINE);
	}

	@Override
	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	@Override
	public void setName(String name) {
		set("name", name); //$NON-NLS-1$
	}

	@Override
	public String getFileExtension() {
		return (String) get("fileExtension"); //$NON-NLS-1$
	}

	@Override
	public void setFileExtension(String fileExtension) {
		set("fileExtension", fileExtension); //$NON-NLS-1$
	}
}
