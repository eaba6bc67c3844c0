/*
 * Serves report images and scripts from the internal report service's temp folder as TeamContent.
 * get picks getImage or getJavaScript from the uri prefix. Each sets a media type from the
 * extension, drops the first path segment and passes the rest to getFile. getFile resolves that
 * path under the temp folder, rejects any path that lands outside it, and buffers the bytes
 * together with their hash, size and modification time.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.utils.HashComputingOutputStream;
import com.ibm.team.repository.service.AbstractService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ReportsContentService extends AbstractService implements IReportsContentService
{
	@Override
	public TeamContent get(String uri) throws IOException, TeamRepositoryException
	{
		// A null uri, or one that matches neither prefix, yields null instead of content.
		if(uri == null)
			return null;
		
		TeamContent tc = new TeamContent(); 
		
		try 
		{
			if(uri.startsWith("images/"))
			{
				getImage(tc,uri);
				return tc;
			}
			else if(uri.startsWith("scripts/"))
			{
				getJavaScript(tc, uri);
				return tc;
			}
		} catch (FileNotFoundException e) {
			// Rethrown with a localized message that names the full requested uri, not the
			// stripped relative path used inside getFile.
			throw new FileNotFoundException(MessageFormat.format(Messages.getString("ReportsContentService.0"),uri)); //$NON-NLS-1$
		}
		return null;
	}
	
	@Override
	public void put(TeamContent teamContent) throws IOException, TeamRepositoryException
	{
		
	}
	
	/**
	 * Read file from temp folder and fill TeamContent structure.
	 * @param teamContent
	 * @param path
	 * @throws IOException
	 * @throws TeamRepositoryException
	 */
	private void getFile(TeamContent teamContent, IPath path) throws IOException, TeamRepositoryException {
			
		StringBuffer pathBuffer = new StringBuffer();
		pathBuffer.append(((IInternalReportService)getService(IInternalReportService.class)).getTempFolder());
		pathBuffer.append("/"); //$NON-NLS-1$
		pathBuffer.append(path);
		File file = new File(pathBuffer.toString());

		//The following code verifies that folders in the generated path do not relate outside of the temp folder
		//This prevents an attacker passing ../../path             
		File tempFolder = new File(((IInternalReportService)getService(IInternalReportService.class)).getTempFolder()).getCanonicalFile();
		// The canonical form resolves ".." segments. Walking up its ancestors accepts the file
		// only if the canonical temp folder lies somewhere above it; for example "temp/../other/x"
		// never reaches temp and fails.
		File parent = file.getCanonicalFile().getParentFile();
		boolean foundParent = false;
		while(parent != null){
			if(parent.equals(tempFolder)){
				foundParent = true;
				break;
			}
			parent = parent.getParentFile();
		}
		
		if(!foundParent){
			throw new FileNotFoundException(path.toString());
		}
		
		// The whole file is buffered in memory so the size and hash are known before the stream is
		// handed to the caller.
		FileInputStream in = new FileInputStream(file);
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(1024);
		HashComputingOutputStream hashOut = new HashComputingOutputStream(byteOut);
		try {
			byte [] buffer = new byte[8192];
			for (int bytesRead = in.read(buffer); bytesRead != -1; bytesRead = in.read(buffer)) {
				hashOut.write(buffer, 0, bytesRead);
			}
		} finally {
			in.close();
			hashOut.close();
		}
		// The bytes and the hash are read only after both streams have been closed in the finally
		// block.
		byte[] bytes = byteOut.toByteArray();
		teamContent.setSize(bytes.length);
		teamContent.setInputStream(new ByteArrayInputStream(bytes));
		teamContent.setContentHashCode(hashOut.getHash());
		teamContent.setLastModified(new Timestamp(file.lastModified()));
	}
	
	private void getJavaScript(TeamContent teamContent, String uri) throws IOException, TeamRepositoryException
	{
		if(uri.endsWith(".js")) //$NON-NLS-1$
		{
			// Any other extension leaves the media type unset, but the file is still served.
			teamContent.setMediaType("text/javascript");	// $NON-NLS-1$
		}
		
		IPath path = Path.fromOSString(uri);
		// Drops the leading "scripts" segment, so "scripts/a/b.js" becomes "a/b.js" relative to
		// the temp folder.
		path = path.removeFirstSegments(1);
		getFile(teamContent, path);
		
	}
	
	private void getImage(TeamContent teamContent, String uri) throws IOException, TeamRepositoryException
	{
		// Extension matching is case-sensitive, so ".GIF" gets no media type.
		if(uri.endsWith(".gif")) //$NON-NLS-1$
		{
			teamContent.setMediaType("image/gif"); //$NON-NLS-1$
		}
		else if(uri.endsWith(".png")) //$NON-NLS-1$
		{
			teamContent.setMediaType("image/x-png"); //$NON-NLS-1$
		}
		else if(uri.endsWith(".jpg") || uri.endsWith(".jpeg") || uri.endsWith(".jpe")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			teamContent.setMediaType("image/jpeg"); //$NON-NLS-1$
		}
		else if(uri.endsWith(".tiff") || uri.endsWith(".tif")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			teamContent.setMediaType("image/tiff"); //$NON-NLS-1$
		}
		
		IPath path = Path.fromOSString(uri);
		path = path.removeFirstSegments(1);
		getFile(teamContent, path);
	}
}
