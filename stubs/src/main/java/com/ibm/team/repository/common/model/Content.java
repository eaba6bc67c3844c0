// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.model;

import java.io.Serializable;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.UUID;

/** A reference to bytes kept by the content service. */
public class Content implements IContent, Serializable {
	private static final long serialVersionUID = 1L;

	private final UUID contentId;
	private final String contentType;
	private final String characterEncoding;
	private final long rawLength;
	private final String checksum;

	public Content(UUID contentId, String contentType, String characterEncoding, long rawLength, String checksum) {
		this.contentId = contentId;
		this.contentType = contentType;
		this.characterEncoding = characterEncoding;
		this.rawLength = rawLength;
		this.checksum = checksum;
	}

	@Override
	public UUID getContentId() {
		return contentId;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public long getRawLength() {
		return rawLength;
	}

	/** The hash of the bytes (hexadecimal). */
	public String getChecksum() {
		return checksum;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Content && ((Content) other).contentId.equals(contentId);
	}

	@Override
	public int hashCode() {
		return contentId.hashCode();
	}
}
