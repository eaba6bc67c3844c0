// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.transport;

import java.io.InputStream;
import java.sql.Timestamp;

/** Content in transit: its bytes (as a stream) and what is known about them. */
public class TeamContent {

	private String contentType;
	private long size = -1;
	private InputStream inputStream;
	private byte[] contentHashCode;
	private Timestamp lastModified;

	/** The media type of the content. */
	public String getContentType() {
		return contentType;
	}

	public void setMediaType(String mediaType) {
		this.contentType = mediaType;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void setContentHashCode(byte[] contentHashCode) {
		this.contentHashCode = contentHashCode;
	}

	public void setLastModified(Timestamp lastModified) {
		this.lastModified = lastModified;
	}
}
