// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common;

/** How the line delimiters of stored text content are converted. */
public enum LineDelimiter {
	/** Stored as given: no conversion. */
	LINE_DELIMITER_NONE
}
