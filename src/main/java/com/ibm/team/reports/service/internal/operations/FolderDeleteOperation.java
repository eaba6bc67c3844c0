/*
 * Deletes a report folder as a process-advisable operation checked under the "delete" action; run
 * passes the folder handle to the report service and keeps the list of handles the service returns
 * for later reading.
 */
package com.ibm.team.reports.service.internal.operations;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.reports.common.ICoreDescriptorHandle;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class FolderDeleteOperation extends FolderManagementOperation {
	public static final String DELETE_ACTION = "delete";

	private final IFolderDescriptorHandle folderDescriptorHandle;
	/**
	 * Null until run completes, so getDeleted only has content when it is called after run.
	 */
	private List<ICoreDescriptorHandle> deleted = null;

	public FolderDeleteOperation(IProcessArea processArea,
			IFolderDescriptorHandle handle, InternalReportService service) {
		super(DELETE_ACTION, processArea, service);
		this.folderDescriptorHandle = handle;
	}
	
	public List<ICoreDescriptorHandle> getDeleted() {
		return deleted;
	}
	
	@Override
	public IOperationReport run(IBehaviorConfiguration configuration,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// If the service throws, the exception propagates and deleted keeps its previous value.
		deleted = getService().doDeleteFolderDescriptor(folderDescriptorHandle);
		return null;
	}

}
