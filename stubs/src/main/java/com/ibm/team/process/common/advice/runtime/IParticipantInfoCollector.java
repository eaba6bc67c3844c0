// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.common.advice.runtime;

import com.ibm.team.process.common.advice.IReportInfo;

public interface IParticipantInfoCollector {
	/** A new info (severity 1, info) that is not yet added. */
	IReportInfo createInfo(String summary, String description);

	void addInfo(IReportInfo info);
}
