// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.utils.HashCode;

/** The content store: bytes, by content id. */
public interface IContentService {
	/** The stored content with the id (UUID value), its bytes as a stream. */
	TeamContent get(String contentId) throws IOException, TeamRepositoryException;

	/** Stores the bytes of the stream; rawLength (when not negative) must be their number. */
	IContent storeContent(String contentType, String characterEncoding, InputStream in, long rawLength) throws TeamRepositoryException;

	/**
	 * Stores the bytes of the stream; the length (when not negative) and the hash code (when given)
	 * must be those of the bytes. The predecessor (content replaced by this one) may be null.
	 */
	IContent storeContent3(String contentType, String characterEncoding, LineDelimiter lineDelimiter, InputStream in,
			long length, IContent predecessor, HashCode hashCode) throws TeamRepositoryException;

	/** Writes the bytes of the content to the stream. */
	void retrieveContent(IContent content, OutputStream out) throws TeamRepositoryException;

	/** A folder for temporary files. */
	String getTemporaryDirectoryPath();
}
