// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.common.advice;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;

/** An operation that the process of its process area advises and that operation participants follow. */
public abstract class AdvisableOperation {

	private final String operationId;
	private final IProcessArea processArea;

	/** The second argument (operation data) is not used by the stand-in. */
	public AdvisableOperation(String operationId, Object operationData, IProcessArea processArea) {
		this.operationId = operationId;
		this.processArea = processArea;
	}

	public String getOperationId() {
		return operationId;
	}

	public IProcessArea getProcessArea() {
		return processArea;
	}

	/** The actions of the operation that advisors check in its process area. */
	public String[] getActions() {
		return new String[0];
	}

	/** Other process areas whose process also advises the operation. */
	public IProcessArea[] getSecondaryProcessAreas() {
		return new IProcessArea[0];
	}

	public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException {
		return new String[0];
	}

	public abstract IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
			throws TeamRepositoryException;
}
