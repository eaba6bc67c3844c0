package com.ibm.team.reports.common.dto;

/**
 * Describes a report engine: its name and the file extension of the designs it renders.
 */
public interface IReportEngineDescriptor {

	String getName();

	void setName(String name);

	String getFileExtension();

	void setFileExtension(String fileExtension);
}
