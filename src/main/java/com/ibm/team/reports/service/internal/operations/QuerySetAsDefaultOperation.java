/*
 * Marks a query descriptor as the default for a process area under the "setAsDefault" action of
 * the query deployment operation; run passes that area and the descriptor handle to the report
 * service.
 */
package com.ibm.team.reports.service.internal.operations;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.reports.common.IReportQueryDescriptorHandle;
import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public class QuerySetAsDefaultOperation extends QueryDeploymentOperation {

	public static final String SET_AS_DEFAULT_ACTION = "setAsDefault";

	/**
	 * Kept in a field of its own so run can give the service the same area that was passed to the
	 * superclass.
	 */
	private final IProcessArea processArea;
	private final IReportQueryDescriptorHandle queryDescriptor;

	public QuerySetAsDefaultOperation(IProcessArea processArea,
			IReportQueryDescriptorHandle queryDescriptor,
			InternalReportService internalReportService) {
		super(SET_AS_DEFAULT_ACTION, processArea, internalReportService);
		this.processArea = processArea;
		this.queryDescriptor = queryDescriptor;
	}

	@Override
	public IOperationReport run(IBehaviorConfiguration configuration,
			IProgressMonitor monitor) throws TeamRepositoryException {
		getService().doSetDefaultTeamQueryDescriptor(processArea,
				queryDescriptor);
		return null;
	}

}
