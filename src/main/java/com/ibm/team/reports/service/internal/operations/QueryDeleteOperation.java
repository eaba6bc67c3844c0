/*
 * Deletes a report query descriptor as a process-advisable operation checked under the "delete"
 * action; run passes the handle to the report service. Unlike the folder and report delete
 * operations, it keeps nothing the service may return.
 */
package com.ibm.team.reports.service.internal.operations;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.reports.common.IReportQueryDescriptorHandle;
import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public class QueryDeleteOperation extends QueryDeploymentOperation {

	public static final String DELETE_ACTION = "delete";

	private final IReportQueryDescriptorHandle queryDescriptorHandle;

	public QueryDeleteOperation(IProcessArea processArea,
			IReportQueryDescriptorHandle handle,
			InternalReportService internalReportService) {
		super(DELETE_ACTION, processArea, internalReportService);
		this.queryDescriptorHandle = handle;
	}

	@Override
	public IOperationReport run(IBehaviorConfiguration configuration,
			IProgressMonitor monitor) throws TeamRepositoryException {
		getService().doDeleteQueryDescriptor(queryDescriptorHandle);
		// Returns no operation report; a failing delete surfaces only as the thrown
		// TeamRepositoryException.
		return null;
	}

}
