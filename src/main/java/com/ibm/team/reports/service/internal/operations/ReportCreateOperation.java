/*
 * Creates a report descriptor as a process-advisable operation: the constructor binds it to the
 * "create" action of the report deployment operation for the given process area, and run saves the
 * descriptor through the report service.
 */
package com.ibm.team.reports.service.internal.operations;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public class ReportCreateOperation extends ReportDeploymentOperation {
	
	public static final String CREATE_ACTION = "create";


	private final IReportDescriptor reportDescriptor;

	public ReportCreateOperation(IProcessArea processArea,
			IReportDescriptor reportDescriptor, InternalReportService service) {
		super(CREATE_ACTION, processArea, service);
		this.reportDescriptor = reportDescriptor;
	}

	@Override
	public IOperationReport run(IBehaviorConfiguration configuration,
			IProgressMonitor monitor) throws TeamRepositoryException {
		getService().doSaveReportDescriptor(reportDescriptor);
		// Returns no operation report; whatever the save yields is dropped.
		return null;
	}

}
