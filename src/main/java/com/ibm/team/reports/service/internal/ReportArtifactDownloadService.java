/*
 * Serves GET downloads of reporting artifacts as a zip attachment chosen by the type request
 * parameter: xdc yields driver configuration files and archive yields report server archive files.
 * Both paths first require the JazzAdmins permission and answer 404 without it, then reset the
 * response, set the attachment header and stream zip entries straight into the response. XDC files
 * are produced by asking each remote snapshot service in turn to export a descriptor, with
 * substitution variables chosen from which friend servers exist and what kind of server this is.
 * Archive files are copied from bundle resources on disk, with entry paths de-duplicated across
 * descriptors.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.datawarehouse.service.CognosReportServerArchiveFileElementDescriptor;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.XdcFileElementDescriptor;
import com.ibm.team.datawarehouse.service.util.FriendsUtil;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.FileLocator;

public class ReportArtifactDownloadService extends TeamRawService implements IReportArtifactDownloadService {

	/**
	 * File names sent in the content-disposition header of the two downloads.
	 */
	private static final String XDC_ZIP_FILE_NAME = "XML_ODBC_Driver_Configuration_Files.zip";//$NON-NLS-1$
	private static final String ARCHIVE_ZIP_FILE_NAME = "Cognos_Report_Server_Archive_Files.zip";//$NON-NLS-1$
	/**
	 * Accepted values of the request parameter named by TYPE; both are compared ignoring case.
	 */
	private static final String XDC_TYPE = "xdc";//$NON-NLS-1$
	/**
	 * Descriptor file IDs that decide which variables and which snapshot a file is exported with;
	 * also compared ignoring case.
	 */
	private static final String JFS_XDC_ID = "com.ibm.team.jfs.xdc";//$NON-NLS-1$
	private static final String REP_XDC_ID = "com.ibm.team.datawarehouse.service.repository.repo.xdc";//$NON-NLS-1$
	private static final String LIC_XDC_ID = "com.ibm.team.datawarehouse.service.repository.license.xdc";//$NON-NLS-1$
	private static final String WI_XDC_ID = "com.ibm.team.workitem.xdc";//$NON-NLS-1$
	private static final String RRC_XDC_ID = "com.ibm.team.datawarehouse.service.rrc.rrc.xdc";//$NON-NLS-1$
	private static final String ARCHIVE_TYPE = "archive";//$NON-NLS-1$
	private static final String TYPE = "type";//$NON-NLS-1$
	
	/**
	 * Only the first value of type is read; a request with no type parameter, or with any other
	 * value, gets no response body from this method.
	 */
	public void perform_GET(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		Map<String,String[]> params = new HashMap<String,String[]>(req.getParameterMap());
		Map<String,String> parameters = new HashMap<String,String>(params.size());
		for (Map.Entry<String, String[]> entries : params.entrySet()) { 
			String key = entries.getKey();
			String[] values = entries.getValue();
			if (values != null && values.length == 1)
			{
				parameters.put(key,values[0]);
			}
		}
		if (params.containsKey(TYPE) && params.get(TYPE)[0].compareToIgnoreCase(XDC_TYPE)==0)
		{
			downloadXdcFiles(resp);
		}
		if (params.containsKey(TYPE) && params.get(TYPE)[0].compareToIgnoreCase(ARCHIVE_TYPE)==0)
		{
			downloadArchiveFiles(resp);
		}
	}
	
	private void downloadXdcFiles(HttpServletResponse resp) throws IOException
	{
		// The SCRF flag is cleared only for the permission check and restored in finally,
		// including on the 404 path.
		Boolean oldValue = SecurityHelper.setCouldBeSCRFAttack(false);
        try {
            // Only JazzAdmins may download; anyone else gets a 404.
            getPermissionService().assertPermission("JazzAdmins");                           
        } catch (PermissionDeniedException e) {
        	resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        } finally {
            SecurityHelper.setCouldBeSCRFAttack(oldValue);
        }
        
        // Reset discards anything already buffered before the attachment header and the zip bytes
        // are written.
        resp.reset();
    	resp.addHeader("content-disposition", "attachment; filename=" + XDC_ZIP_FILE_NAME);//$NON-NLS-1$ //$NON-NLS-2$
    	ZipOutputStream zip = new ZipOutputStream(resp.getOutputStream());
    	
    	try
    	{
    		IInternalDataWarehouseService internalDataWarehouseService = getInternalDataWarehouseService();
    		
    		List<XdcFileElementDescriptor> descriptors = internalDataWarehouseService.getXdcFileDescriptors();
    		Iterator<XdcFileElementDescriptor> iterator = descriptors.iterator();
    		
    		while (iterator.hasNext())
    		{
    			XdcFileElementDescriptor descriptor = iterator.next();
    			// Skip the RRC file when no RRC server is registered, and the JFS and
    			// TDW repository/license files when running on this application.
    			if ((descriptor.getFileId().compareToIgnoreCase(RRC_XDC_ID)==0 &&
    					!FriendsUtil.hasServerFriend("$rrc")) ||
    					((descriptor.getFileId().compareToIgnoreCase(JFS_XDC_ID)==0 ||
    					descriptor.getFileId().compareToIgnoreCase(REP_XDC_ID)==0 ||
    					descriptor.getFileId().compareToIgnoreCase(LIC_XDC_ID)==0) &&
    					getServerDescriptionService().isThisApplication()))
    			{
    				continue;
    			}
    			// Every non-RRC file gets its entry before any snapshot is tried, so exporters
    			// write into an already open entry; the RRC entry is opened later, only once a
    			// usable RM snapshot is found.
    			if (descriptor.getFileId().compareToIgnoreCase(RRC_XDC_ID)!=0)
    			{
    				zip.putNextEntry(new ZipEntry(descriptor.getName()));
    			}

    			// For each descriptor, snapshots are tried in order: an export returning true
    			// breaks out as done, false moves on to the next snapshot, and an exception is
    			// logged and ends the attempt for that file.
    			IRemoteSnapshotService[] remoteSnapshots = internalDataWarehouseService.fetchRemoteSnapshotServices();
    			for (IRemoteSnapshotService snapshot : Arrays.asList(remoteSnapshots))
    			{
    				// JFS, TDW repository and TDW license XDC files get the variables of all registered servers
    				if (descriptor.getFileId().compareToIgnoreCase(JFS_XDC_ID)==0 ||
    					descriptor.getFileId().compareToIgnoreCase(REP_XDC_ID)==0 ||
    					descriptor.getFileId().compareToIgnoreCase(LIC_XDC_ID)==0)
    				{
    					// $jts is always included; $rm is added only when an RM friend exists and
    					// no legacy RM servers are registered.
    					List<String> serverVariables = new ArrayList<String>();
    					serverVariables.add("$jts");
    					
    					if (FriendsUtil.hasServerFriend("$qm"))
    							serverVariables.add("$qm");
    					if (FriendsUtil.hasServerFriend("$cm"))
    							serverVariables.add("$cm");
    					if (FriendsUtil.hasServerFriend("$rm") &&
    					!FriendsUtil.areLegacyRMServersRegistered(getLog()))
    							serverVariables.add("$rm");
    					
    					try {
    						if (snapshot.exportXdcForDownload(descriptor.getFileId(), zip, serverVariables))
    							break;
    						
    						// Each of the three variable-substitution blocks ends the current
    						// snapshot iteration with break or continue, so a file handled by one
    						// never reaches the blocks below it or the plain export at the end of
    						// the loop.
    						continue;
    					} catch (TeamRepositoryException e) {
    						getLog().error("Error peforming XDC file substitution for id: " + descriptor.getFileId(), e); //$NON-NLS-1$
    						
    						break;
    					}
    				}
    				
    				// On a CM server, substitute the CM variables, plus the QM ones for the
    				// work item file when the JTS knows a QM server. The RRC file is left to the
    				// remote RM snapshot below.
    				if (FriendsUtil.isServerOfType("$cm", getPublicRepositoryURL()) &&
    					descriptor.getFileId().compareToIgnoreCase(RRC_XDC_ID)!=0)
    				{
    					List<String> serverVariables = new ArrayList<String>();
    					serverVariables.add("$cm");
						// A failure to query the JTS is only logged, and the export goes ahead
						// with $cm alone.
						try {
							if (FriendsUtil.jtsHasServerFriend("$qm",
									getServerDescriptionService().getJazzTeamServerURI()) &&
									descriptor.getFileId().compareToIgnoreCase(WI_XDC_ID)==0)
								serverVariables.add("$qm");
						} catch (IOException e) {
							getLog().error(e);
						}
    					
    					try {
    						if (snapshot.exportXdcForDownload(descriptor.getFileId(), zip, serverVariables))
    							break;
    						
    						continue;
    					} catch (TeamRepositoryException e) {
    						getLog().error("Error peforming XDC file substitution for id: " + descriptor.getFileId(), e); //$NON-NLS-1$
    						
    						break;
    					}
    				}
    				
    				// On a QM server, the work item file gets the QM variables, plus the CM
    				// ones when the JTS knows a CM server.
    				if (FriendsUtil.isServerOfType("$qm", getPublicRepositoryURL()) &&
    					descriptor.getFileId().compareToIgnoreCase(WI_XDC_ID)==0)
    				{
    					List<String> serverVariables = new ArrayList<String>();
    					serverVariables.add("$qm");
						// A failure to query the JTS is only logged, and the export goes ahead
						// with $qm alone.
						try {
							if (FriendsUtil.jtsHasServerFriend("$cm",
									getServerDescriptionService().getJazzTeamServerURI()))
								serverVariables.add("$cm");
						} catch (IOException e) {
							getLog().error(e);
						}
    					
    					try {
    						if (snapshot.exportXdcForDownload(descriptor.getFileId(), zip, serverVariables))
    							break;
    						
    						continue;
    					} catch (TeamRepositoryException e) {
    						getLog().error("Error peforming XDC file substitution for id: " + descriptor.getFileId(), e); //$NON-NLS-1$
    						
    						break;
    					}
    				}
    				
    				// The RRC file is only exported by the remote RM snapshot, and only when it can run.
	    			if (descriptor.getFileId().compareToIgnoreCase(RRC_XDC_ID)==0)
	    			{
	    				// Snapshots other than the remote RM one are skipped; if that one cannot
	    				// run, the loop stops and no RRC entry is written to the zip.
	    				if (!"REMOTE_RM_SNAPSHOT".equals(snapshot.getSnapshotName())) //$NON-NLS-1$
						{
							continue;
						}
	    				
	    				if (!snapshot.canRun())
	    				{
	    					break;
	    				}
	    				
	    				zip.putNextEntry(new ZipEntry(descriptor.getName()));
	    			}

	    			// Plain export with no substitution variables, reached only by files that none
	    			// of the blocks above handled.
	    			if (snapshot.exportXdcForDownload(descriptor.getFileId(), zip, null))
						break;
    			}
    		}
    	}
		catch (Exception e)
		{
			// The error is sent even though zip bytes may already have been written, and the zip
			// is still closed in finally.
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		finally
		{
			try {
				// An IOException from closing is dropped, so it cannot replace an error already
				// reported.
				zip.close();
			} catch (IOException e) {
			}
		}
	}
	
	private void downloadArchiveFiles(HttpServletResponse resp) throws IOException
	{
		Boolean oldValue = SecurityHelper.setCouldBeSCRFAttack(false);
        try {
            // Only JazzAdmins may download; anyone else gets a 404.
            getPermissionService().assertPermission("JazzAdmins");                           
        } catch (PermissionDeniedException e) {
        	resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        } finally {
            SecurityHelper.setCouldBeSCRFAttack(oldValue);
        }
        
        resp.reset();
    	resp.addHeader("content-disposition", "attachment; filename=" + ARCHIVE_ZIP_FILE_NAME);//$NON-NLS-1$ //$NON-NLS-2$
    	ZipOutputStream zip = new ZipOutputStream(resp.getOutputStream());
    	
    	try
    	{
    		IInternalDataWarehouseService internalDataWarehouseService = getInternalDataWarehouseService();
    		
    		List<CognosReportServerArchiveFileElementDescriptor> descriptors = internalDataWarehouseService.getCognosReportServerArchiveFileDescriptors();
    		// Shared across all descriptors, so when two resources contain the same path the first
    		// one copied wins and later copies are skipped, keeping ZipOutputStream from rejecting
    		// a duplicate entry name.
    		Map<String, Object> foldersAndFiles = new HashMap<String, Object>();
    		Iterator<CognosReportServerArchiveFileElementDescriptor> iterator = descriptors.iterator();
    		
    		while (iterator.hasNext())
    		{
    			CognosReportServerArchiveFileElementDescriptor descriptor = iterator.next();
    			URL url = descriptor.getResourceURL();
    			if (url==null)
    				continue;
    			// FileLocator.toFileURL resolves the bundle resource URL to a local file URL;
    			// descriptors with no URL, or whose file does not exist, are skipped.
    			File file = new File(FileLocator.toFileURL(url).getFile());
    			if (file.exists())
    				copy(file, zip, "", foldersAndFiles);//$NON-NLS-1$
    		}
    	}
		catch (Exception e)
		{
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		finally
		{
			try {
				zip.close();
			} catch (IOException e) {
			}
		}
	}	
	
	/**
	 * Recursively writes file into zip under the path prefix parent. A directory gets its own
	 * entry ending in "/" and passes that path on as its children's prefix: directory reports
	 * holding a.xml, copied with parent "", yields entries reports/ and reports/a.xml. A directory
	 * already in names is still descended into, so new children under it are added.
	 */
	private static void copy(File file, ZipOutputStream zip, String parent, Map<String, Object> names) throws IOException
	{
		if (file.isDirectory())
		{
			String name = parent + file.getName() + "/";//$NON-NLS-1$
			if (names.get(name)==null)
			{
				names.put(name, name);
				zip.putNextEntry(new ZipEntry(name));
			}
			for (File f : file.listFiles())
				copy(f, zip, parent + file.getName() + "/", names);//$NON-NLS-1$
		}
		else
		{
			String name = parent + file.getName();
			if (names.get(name)==null)
			{
				names.put(name, name);
				zip.putNextEntry(new ZipEntry(name));
				// The file is opened only after its entry is created and is closed in finally;
				// Util.copy writes its bytes into the current entry.
				FileInputStream input = new FileInputStream(file);
				try
				{
					Util.copy(input, zip);
				}
				finally
				{
					input.close();
				}
			}
		}
	}
	
	private IInternalDataWarehouseService getInternalDataWarehouseService(){
		return (IInternalDataWarehouseService) getService(IInternalDataWarehouseService.class);
	}
	private IPermissionService getPermissionService(){
        return (IPermissionService) getService(IPermissionService.class);
    }
    private IServerDescriptionService getServerDescriptionService(){
    	return (IServerDescriptionService) getService(IServerDescriptionService.class);
    }
	
}
