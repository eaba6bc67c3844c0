/*
 * Saves an edited report descriptor as a process-advisable operation under the "modify" action of
 * the report deployment operation; run makes the same service save as ReportCreateOperation, so
 * only the action checked for the process area tells the two apart.
 */
package com.ibm.team.reports.service.internal.operations;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public class ReportModifyOperation extends ReportDeploymentOperation {
	public static final String MODIFY_ACTION = "modify"; //$NON-NLS-1$

	private final IReportDescriptor reportDescriptor;

	public ReportModifyOperation(IProcessArea processArea,
			IReportDescriptor reportDescriptor,
			InternalReportService service) {
		super(MODIFY_ACTION, processArea, service);
		this.reportDescriptor = reportDescriptor;
	}

	@Override
	public IOperationReport run(IBehaviorConfiguration configuration,
			IProgressMonitor monitor) throws TeamRepositoryException {
		getService().doSaveReportDescriptor(reportDescriptor);
		// No operation report is returned, and the save's result is not kept.
		return null;
	}

}
