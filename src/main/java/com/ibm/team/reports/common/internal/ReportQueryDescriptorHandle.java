/*
 * Handle whose EMF class is QUERY_HANDLE, paired with ReportQueryDescriptor in
 * REPORT_QUERY_DESCRIPTOR_TYPE.
 */
package com.ibm.team.reports.common.internal;

import com.ibm.team.reports.common.IReportQueryDescriptorHandle;
import com.ibm.team.repository.common.model.ItemHandle;

public class ReportQueryDescriptorHandle extends ItemHandle implements IReportQueryDescriptorHandle {

	public ReportQueryDescriptorHandle() {
		super(ReportsPackageImpl.QUERY_HANDLE);
	}
}
