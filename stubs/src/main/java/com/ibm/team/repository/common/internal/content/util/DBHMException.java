// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.internal.content.util;

import java.io.IOException;

/** A disk-backed map could not read or write its file. */
public class DBHMException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DBHMException(IOException cause) {
		super(cause);
	}
}
