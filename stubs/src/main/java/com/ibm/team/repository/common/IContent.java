// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common;

public interface IContent {
	UUID getContentId();

	String getContentType();

	String getCharacterEncoding();

	long getRawLength();
}
