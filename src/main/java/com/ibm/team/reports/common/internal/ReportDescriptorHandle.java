/*
 * Handle whose EMF class is REPORT_HANDLE, paired with ReportDescriptor in REPORT_DESCRIPTOR_TYPE.
 */
package com.ibm.team.reports.common.internal;

import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.repository.common.model.ItemHandle;

public class ReportDescriptorHandle extends ItemHandle implements IReportDescriptorHandle {

	public ReportDescriptorHandle() {
		super(ReportsPackageImpl.REPORT_HANDLE);
	}
}
