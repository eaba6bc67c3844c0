/*
 * Common base for folder operations: it binds every subclass to the folder management operation id
 * and one action string, and hands subclasses the report service that does the actual work.
 */
package com.ibm.team.reports.service.internal.operations;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.reports.service.internal.InternalReportService;

public abstract class FolderManagementOperation extends AdvisableOperation {

	public static final String FOLDER_MANAGEMENT_OPERATION = "com.ibm.team.reports.service.folder.management";
	private final String action;
	private final InternalReportService service;
	
	public FolderManagementOperation(String action, IProcessArea processArea, InternalReportService service) {
		super(FOLDER_MANAGEMENT_OPERATION, null, processArea);
		this.action = action;
		this.service = service;
	}

	@Override
	public String[] getActions() {
		// Builds a fresh array on each call, so a caller that changes it cannot alter the stored
		// action.
		return new String[] { action };
	}
	
	protected InternalReportService getService() {
		return service;
	}

}
