// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.common.advice;

/** The outcome of advising or running an operation. */
public interface IOperationReport {
	/** The highest severity of the infos (IStatus values: 0 ok, 1 info, 2 warning, 4 error). */
	int getSeverity();

	IReportInfo[] getInfos();
}
