/*
 * Creates a report query descriptor as a process-advisable operation: the constructor registers
 * the "create" action under the query deployment operation id for the given process area, and run
 * saves the descriptor through the report service.
 */
package com.ibm.team.reports.service.internal.operations;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public class QueryCreateOperation extends QueryDeploymentOperation {

	public static final String CREATE_ACTION = "create";

	private final IReportQueryDescriptor queryDescriptor;

	public QueryCreateOperation(IProcessArea processArea,
			IReportQueryDescriptor queryDescriptor,
			InternalReportService internalReportService) {
		super(CREATE_ACTION, processArea, internalReportService);
		this.queryDescriptor = queryDescriptor;
	}

	@Override
	public IOperationReport run(IBehaviorConfiguration configuration,
			IProgressMonitor monitor) throws TeamRepositoryException {
		getService().doSaveQueryDescriptor(queryDescriptor);
		// No operation report is returned, and the save's result, if any, is not kept.
		return null;
	}

}
