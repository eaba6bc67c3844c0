/*
 * Makes a report descriptor the default for a project area: the operation is registered under the
 * query deployment operation id with the "setAsDefault" action, and run passes the project area
 * and report handle to the report service.
 */
package com.ibm.team.reports.service.internal.operations;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public class ReportSetAsDefaultOperation extends QueryDeploymentOperation {

	public static final String SET_AS_DEFAULT_ACTION = "setAsDefault";

	/**
	 * Kept with its project-area type for the service call; the same object is given to the
	 * superclass as the operation's process area.
	 */
	private final IProjectArea projectArea;
	private final IReportDescriptorHandle reportDescriptor;

	public ReportSetAsDefaultOperation(IProjectArea projectArea,
			IReportDescriptorHandle reportDescriptor,
			InternalReportService internalReportService) {
		super(SET_AS_DEFAULT_ACTION, projectArea, internalReportService);
		this.projectArea = projectArea;
		this.reportDescriptor = reportDescriptor;
	}

	@Override
	public IOperationReport run(IBehaviorConfiguration configuration,
			IProgressMonitor monitor) throws TeamRepositoryException {
		getService().doSetDefaultReportDescriptor(projectArea,
				reportDescriptor);
		return null;
	}

}
