// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.util;

import java.text.MessageFormat;

public final class NLS {

	private NLS() {
	}

	/** The message with {0}, {1}... replaced by the arguments. */
	public static String bind(String message, Object... arguments) {
		return MessageFormat.format(message, arguments);
	}
}
