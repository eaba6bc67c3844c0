// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common;

import org.apache.commons.logging.Log;

public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(String category) {
		return org.apache.commons.logging.LogFactory.getLog(category);
	}
}
