// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.HashComputingInputStream;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;

/** The content store, in memory. */
public class ContentService extends AbstractService implements IContentService {

	private final Map<UUID, byte[]> bytes = new ConcurrentHashMap<>();
	private final Map<UUID, Content> contents = new ConcurrentHashMap<>();

	@Override
	public TeamContent get(String contentId) throws IOException, TeamRepositoryException {
		Content content = find(UUID.valueOf(contentId));
		TeamContent teamContent = new TeamContent();
		teamContent.setMediaType(content.getContentType());
		teamContent.setSize(content.getRawLength());
		teamContent.setInputStream(new ByteArrayInputStream(bytes.get(content.getContentId())));
		return teamContent;
	}

	@Override
	public IContent storeContent(String contentType, String characterEncoding, InputStream in, long rawLength) throws TeamRepositoryException {
		return storeContent3(contentType, characterEncoding, LineDelimiter.LINE_DELIMITER_NONE, in, rawLength, null, null);
	}

	@Override
	public IContent storeContent3(String contentType, String characterEncoding, LineDelimiter lineDelimiter, InputStream in,
			long length, IContent predecessor, HashCode hashCode) throws TeamRepositoryException {
		HashComputingInputStream hashing = new HashComputingInputStream(in);
		byte[] data;
		try {
			data = hashing.readAllBytes();
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		HashCode hash = new HashCode(hashing.getHash());
		if (length >= 0 && length != data.length)
			throw new TeamRepositoryException("Content of " + data.length + " bytes, " + length + " expected"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (hashCode != null && !hashCode.equals(hash))
			throw new TeamRepositoryException("The content does not match its hash code"); //$NON-NLS-1$
		Content content = new Content(UUID.generate(), contentType, characterEncoding, data.length, hash.toString());
		bytes.put(content.getContentId(), data);
		contents.put(content.getContentId(), content);
		return content;
	}

	@Override
	public void retrieveContent(IContent content, OutputStream out) throws TeamRepositoryException {
		find(content.getContentId());
		try {
			out.write(bytes.get(content.getContentId()));
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private Content find(UUID contentId) throws ItemNotFoundException {
		Content content = contents.get(contentId);
		if (content == null)
			throw new ItemNotFoundException("No content " + contentId); //$NON-NLS-1$
		return content;
	}

	@Override
	public String getTemporaryDirectoryPath() {
		return System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
	}
}
