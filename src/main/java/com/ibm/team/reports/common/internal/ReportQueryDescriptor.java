/*
 * Implements the saved query over the QUERY class. It extends CoreDescriptor rather than
 * SharableDescriptor, so a query has no owner, areas or sharing of its own. Its report and folder
 * are passed through toHandle before they are stored.
 */
package com.ibm.team.reports.common.internal;

import java.util.Map;

import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;

public class ReportQueryDescriptor extends CoreDescriptor implements IReportQueryDescriptor {

	public ReportQueryDescriptor() {
		super(ReportsPackageImpl.QUERY);
	}

	@Override
	public IReportDescriptorHandle getReport() {
		return (IReportDescriptorHandle) get("report"); //$NON-NLS-1$
	}

	@Override
	public void setReport(IReportDescriptorHandle report) {
		set("report", toHandle(report)); //$NON-NLS-1$
	}

	@Override
	public IFolderDescriptorHandle getFolder() {
		return (IFolderDescriptorHandle) get("folder"); //$NON-NLS-1$
	}

	@Override
	public void setFolder(IFolderDescriptorHandle folder) {
		set("folder", toHandle(folder)); //$NON-NLS-1$
	}

	@Override
	public Map<String, String> getParameters() {
		return getMap("parameters"); //$NON-NLS-1$
	}
}
