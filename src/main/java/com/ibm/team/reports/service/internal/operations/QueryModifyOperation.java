/*
 * Saves an edited report query descriptor as a process-advisable operation under the "modify"
 * action; run calls the same service save as QueryCreateOperation, so only the checked action
 * differs. QueryMoveOperation extends it to reuse run.
 */
package com.ibm.team.reports.service.internal.operations;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public class QueryModifyOperation extends QueryDeploymentOperation {

	/**
	 * Also listed alongside delete by QueryMoveOperation when the source and target areas match.
	 */
	public static final String MODIFY_ACTION = "modify";

	private final IReportQueryDescriptor queryDescriptor;

	public QueryModifyOperation(IProcessArea processArea,
			IReportQueryDescriptor queryDescriptor,
			InternalReportService internalReportService) {
		super(MODIFY_ACTION, processArea, internalReportService);
		this.queryDescriptor = queryDescriptor;
	}

	@Override
	public IOperationReport run(IBehaviorConfiguration configuration,
			IProgressMonitor monitor) throws TeamRepositoryException {
		getService().doSaveQueryDescriptor(queryDescriptor);
		return null;
	}

}
