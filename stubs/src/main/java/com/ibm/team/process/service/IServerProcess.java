// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.TeamRepositoryException;

/** The process of one process area. */
public interface IServerProcess {
	/** Advises the operation without running it. */
	IOperationReport advise(AdvisableOperation operation) throws TeamRepositoryException;

	/** Advises the operation, runs it and then its operation participants. */
	IOperationReport adviseAndExecute(AdvisableOperation operation) throws TeamRepositoryException;

	/** The process attachment at the path, or null when there is none. */
	IProcessAttachment getProcessAttachment(IProjectArea projectArea, String path) throws TeamRepositoryException;
}
