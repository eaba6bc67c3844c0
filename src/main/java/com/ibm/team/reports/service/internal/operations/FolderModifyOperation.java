/*
 * Saves changes to an existing report folder as a process-advisable operation under the "modify"
 * action; run hands the edited descriptor to the report service and keeps the handles the save
 * returns. FolderMoveOperation extends it and reuses run, changing only which actions and areas
 * are checked.
 */
package com.ibm.team.reports.service.internal.operations;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.reports.common.ICoreDescriptorHandle;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class FolderModifyOperation extends FolderManagementOperation {
	public static final String MODIFY_ACTION = "modify"; //$NON-NLS-1$

	private final IFolderDescriptor folderDescriptor;
	/**
	 * Null until run has completed; afterwards it holds whatever list the save returned.
	 */
	private List<ICoreDescriptorHandle> modified = null;

	public FolderModifyOperation(IProcessArea processArea,
			IFolderDescriptor folderDescriptor,
			InternalReportService internalReportService) {
		super(MODIFY_ACTION, processArea, internalReportService);
		this.folderDescriptor = folderDescriptor;
	}

	public List<ICoreDescriptorHandle> getModified() {
		return modified;
	}
	
	@Override
	public IOperationReport run(IBehaviorConfiguration configuration,
			IProgressMonitor monitor) throws TeamRepositoryException {
		modified = getService().doSaveFolderDescriptor(folderDescriptor);
		return null;
	}

}
