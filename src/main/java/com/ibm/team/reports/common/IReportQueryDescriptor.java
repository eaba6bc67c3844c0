package com.ibm.team.reports.common;

import java.util.Map;

import com.ibm.team.reports.common.internal.ReportsPackageImpl;
import com.ibm.team.repository.common.IItemType;

/**
 * A saved query: a report with parameter values, kept in a folder.
 */
public interface IReportQueryDescriptor extends IReportQueryDescriptorHandle, ICoreDescriptor {

	IItemType ITEM_TYPE = ReportsPackageImpl.REPORT_QUERY_DESCRIPTOR_TYPE;

	IReportDescriptorHandle getReport();

	/** Accepts a handle or a full report descriptor. */
	void setReport(IReportDescriptorHandle report);

	IFolderDescriptorHandle getFolder();

	/** Accepts a handle or a full folder descriptor. */
	void setFolder(IFolderDescriptorHandle folder);

	/** The mutable map of parameter names to values. */
	Map<String, String> getParameters();
}
