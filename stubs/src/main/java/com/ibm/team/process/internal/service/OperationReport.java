// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.service;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.runtime.IParticipantInfoCollector;

/** The infos gathered while advising and running an operation; also the collector given to participants. */
public class OperationReport implements IOperationReport, IParticipantInfoCollector {

	private final List<IReportInfo> infos = new ArrayList<>();

	@Override
	public synchronized int getSeverity() {
		int severity = 0;
		for (IReportInfo info : infos)
			severity = Math.max(severity, info.getSeverity());
		return severity;
	}

	@Override
	public synchronized IReportInfo[] getInfos() {
		return infos.toArray(new IReportInfo[0]);
	}

	@Override
	public IReportInfo createInfo(String summary, String description) {
		return new ReportInfo(summary, description);
	}

	@Override
	public synchronized void addInfo(IReportInfo info) {
		infos.add(info);
	}

	private static class ReportInfo implements IReportInfo {
		private final String summary;
		private final String description;
		private int severity = 1;

		ReportInfo(String summary, String description) {
			this.summary = summary;
			this.description = description;
		}

		@Override
		public String getSummary() {
			return summary;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public int getSeverity() {
			return severity;
		}

		@Override
		public void setSeverity(int severity) {
			this.severity = severity;
		}

		@Override
		public String toString() {
			return severity + " " + summary + ": " + description; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
