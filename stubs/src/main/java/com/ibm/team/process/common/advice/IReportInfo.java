// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.common.advice;

public interface IReportInfo {
	String getSummary();

	String getDescription();

	int getSeverity();

	void setSeverity(int severity);
}
