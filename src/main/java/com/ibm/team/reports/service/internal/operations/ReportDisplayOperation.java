/*
 * Abstract base for report display operations, checked under the "display" action of the report
 * display operation id in the given process area; subclasses supply the displayed text through
 * getResult.
 */
package com.ibm.team.reports.service.internal.operations;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;

public abstract class ReportDisplayOperation extends AdvisableOperation {

	public static final String REPORT_DISPLAY_OPERATION = "com.ibm.team.reports.service.report.display";
	public static final String DISPLAY_ACTION = "display";

	public ReportDisplayOperation(IProcessArea processArea) {
		super(REPORT_DISPLAY_OPERATION, null, processArea);
	}

	@Override
	public String[] getActions() {
		return new String[] { DISPLAY_ACTION };
	}
	
	public abstract String getResult();

}
