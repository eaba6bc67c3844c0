/*
 * Creates a report folder as a process-advisable operation: the constructor fixes the action to
 * "create" under the folder management operation id for the given process area, and run stores the
 * descriptor through the shared report service.
 */
package com.ibm.team.reports.service.internal.operations;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public class FolderCreateOperation extends FolderManagementOperation {
	
	public static final String CREATE_ACTION = "create";


	private final IFolderDescriptor folderDescriptor;

	public FolderCreateOperation(IProcessArea processArea,
			IFolderDescriptor folderDescriptor, InternalReportService service) {
		super(CREATE_ACTION, processArea, service);
		this.folderDescriptor = folderDescriptor;
	}

	@Override
	public IOperationReport run(IBehaviorConfiguration configuration,
			IProgressMonitor monitor) throws TeamRepositoryException {
		getService().doSaveFolderDescriptor(folderDescriptor);
		// No operation report is produced, and the value returned by the save call is not kept.
		return null;
	}

}
