package com.ibm.team.reports.service.internal;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.query.IBaseReportDescriptorQueryModel;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IReportEngineService;
import com.ibm.team.reports.service.IVariableResolverService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.reports.service.internal.util.ResultIterator;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

/**
 * Resolves variables, looks up team areas and report engines, reads cached server settings and
 * logs slow or oversized report runs. Lazily read settings are guarded by lock.
 */
public class InternalReportService extends AbstractService implements
		IInternalReportService {
	
	/**
	 * Handle whose item id is ISnapshotService.NULL_ID; resolveVariable returns null for it
	 * without fetching anything.
	 */
	private static final IProjectAreaHandle NULL_PROJECT_AREA =  (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle( ISnapshotService.NULL_ID, null);
	
	private final ReportEngineRegistry reportEngineRegistry = new ReportEngineRegistry();
	private final VariableResolverRegistry variableResolverRegistry = new VariableResolverRegistry();
	
	private String tempFolder = null;
	private Boolean showArchived = null;
	
	/**
	 * -1 means "not read yet"; a read always stores a positive value, so each setting is read from
	 * config at most once.
	 */
	private int maximumRecordCount = -1;
	private int largeRecordCount = -1;
	private int longRunningTime = -1;
	private int maximumRunningTime = -1;
	

	/**
	 * Guards every lazily initialised field below, so concurrent callers see one computed value.
	 */
	private Object lock = new Object();

	/**
	 * Returns null when the area is NULL_PROJECT_AREA, when no resolver matches the value, or when
	 * the resolver yields null; callers treat null as "leave the value unchanged".
	 */
	public String[] resolveVariable(IProjectAreaHandle projectAreaHandle, int flags, String value) throws TeamRepositoryException {
		if (projectAreaHandle == null)
			throw new IllegalArgumentException();
		
		if (projectAreaHandle.sameItemId(NULL_PROJECT_AREA))
			return null;
		
		IRepositoryItemService itemService = getItemService();

		IProjectArea projectArea;
		if (projectAreaHandle.hasFullState()) {
			projectArea = (IProjectArea)projectAreaHandle.getFullState();
		} else {
			projectArea = (IProjectArea)itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		}
		
		IVariableResolverService resolver = variableResolverRegistry.getResolver(value);
		
		if (resolver == null) {
			return null;
		} 
		
		List<String> values = resolver.resolveVariable(projectArea, flags, value);
		
		if (values == null) {
			return null;
		} else {
			return (String[])values.toArray(new String[values.size()]);
		}
	}
	
	/**
	 * Team areas are matched in two stages: the query narrows by the last name segment (and by
	 * project area names, if given), then each hit is kept only if its full name is in
	 * teamAreaNames. With no team area names the result is always empty.
	 */
	public UUID[] getTeamAreaItemIds(String[] projectAreaNames, String[] teamAreaNames) throws TeamRepositoryException {
		
		Set<String> uniqueProjectAreaNames = new HashSet<String>(projectAreaNames == null ? 0 : projectAreaNames.length);
		if (projectAreaNames != null)
			for (String name : projectAreaNames)
				uniqueProjectAreaNames.add(name);

		Set<String> uniqueTeamAreaNames = new HashSet<String>(teamAreaNames == null ? 0 : teamAreaNames.length);
		boolean hierarchical = false;
		if (teamAreaNames != null)
			for (String name : teamAreaNames) {
				uniqueTeamAreaNames.add(name);
				// One hierarchical name switches the name comparison for every entry, so plain and
				// path names should not be mixed in one call.
				if (name.indexOf('/') != -1) // if any contain a '/' it is hierarchical
					hierarchical = true;
			}
		
		List<UUID> itemIds = new ArrayList<UUID>(uniqueTeamAreaNames.size());
				
		BaseTeamAreaQueryModel.TeamAreaQueryModel model = BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
		IPredicate predicate = null;
		
		if (uniqueProjectAreaNames.size() > 0) {
			IPredicate projectAreaPredicate = Util.inStringList(model.projectArea().name(),
					new ArrayList<String>(uniqueProjectAreaNames));
						
			predicate = projectAreaPredicate;
		}
		
		if (uniqueTeamAreaNames.size() > 0) {
			IPredicate teamAreaPredicate = Util.inStringArray(model.name(),
					Util.lastSegments(uniqueTeamAreaNames.toArray(new String[uniqueTeamAreaNames.size()])));
					
			if (predicate == null) {
				predicate = teamAreaPredicate;
			} else {
				predicate = predicate._and(teamAreaPredicate);
			}
		}
		
		// The predicate is null when both name arrays are null or empty.
		query.filter(predicate);
	
		ResultIterator iterator = new ResultIterator(getPublicQueryService(), query, IServerQueryService.EMPTY_PARAMETERS);
		    
		try {
			while (iterator.hasNext()) {
			    IItemHandle item = iterator.next();
			    
			    if (item != null) {
					// The name is built with flag 64 only when hierarchical names were given, so
					// it can be compared with the full path strings.
					String name = com.ibm.team.reports.service.internal.util.Util.getTeamAreaName(getItemService(), (ITeamAreaHandle)item, hierarchical ? 64 : 0);
					
			    	if (uniqueTeamAreaNames.contains(name)) {
					    itemIds.add(item.getItemId());
			    	}
			    }
			}			   
		} finally {
			// Closed in finally so the query cursor is released even if a name lookup throws.
			iterator.close();
		}

		return itemIds.toArray(new UUID[itemIds.size()]);
	}
	
	public IFolderDescriptor getSystemFolder(IFolderDescriptorHandle folder) {
		
		if (folder == null) {
			return null;
		} else if (folder.getItemId().equals(getMyReportsFolder().getItemId())) {
			return getMyReportsFolder();
		} else if (folder.getItemId().equals(getSharedReportsFolder().getItemId())) {
			return getSharedReportsFolder();
		} else {
			return null;
		}
	}
	
	/**
	 * The path is computed once, but the directory is re-created on every call in case it was
	 * removed. Example: temp.folder unset and java.io.tmpdir "/var/tmp" gives "/var/tmp/reports"
	 * followed by the repository root uuid, with no separator before the uuid.
	 */
	public String getTempFolder() throws TeamRepositoryException {
		String folder;
		synchronized (lock) {
			if (tempFolder == null) {
				StringBuffer buffer = new StringBuffer();
	
				String path = getStringConfigProperty("temp.folder"); //$NON-NLS-1$
				
				if (path != null && path.length() > 0) {
					buffer.append(path);
				} else {
					path = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
					if (path == null || path.length() == 0) { 
						path = "/tmp"; //$NON-NLS-1$
					}
					buffer.append(path);
				}
			
				// Avoids a doubled separator when the configured path already ends with one.
				if (!(path.endsWith("/") || path.endsWith("\\"))) { //$NON-NLS-1$ //$NON-NLS-2$
					buffer.append('/');
				}
				
				buffer.append("reports"); //$NON-NLS-1$
				buffer.append(((IRepositoryItemService)getService(IRepositoryItemService.class)).getRepositoryRoot().getItemId().getUuidValue());
				
				tempFolder = new File(buffer.toString()).getAbsolutePath();
			}
			com.ibm.team.reports.service.internal.util.Util.ensureDirectoryExists(new File(tempFolder));
			folder = tempFolder; 
		}
		return folder;
	}
	
	public boolean showArchived() throws TeamRepositoryException {
		boolean archived;
		synchronized (lock) {
			// A missing setting is cached as FALSE, so it is not read again.
			if (showArchived == null) {
				showArchived = this.getBooleanConfigProperty("show.archived"); //$NON-NLS-1$
				if (showArchived == null)
					showArchived = Boolean.FALSE;
			}
			archived = showArchived.booleanValue();
		}
		return archived;
	}
	
	public int getMaximumRecordCount() throws TeamRepositoryException {
		int max;
		synchronized (lock) {
			if (maximumRecordCount == -1) {
				int count = getIntegerConfigProperty("maximum.record.count"); //$NON-NLS-1$
				// Zero, negative or missing values fall back to the default; for example 0 becomes
				// 999999.
				maximumRecordCount = (count <= 0) ? 999999 : count;
			}
			max = maximumRecordCount;
		}
		return max;
	}
	
	public int getLargeRecordCount() throws TeamRepositoryException {
		int large;
		synchronized (lock) {
			if (largeRecordCount == -1) {
				int count = getIntegerConfigProperty("large.record.count"); //$NON-NLS-1$
				largeRecordCount = (count <= 0) ? 10000 : count;
			}
			large = largeRecordCount;
		}
		return large;
	}

	public int getLongRunningTime() throws TeamRepositoryException {
		int time;
		synchronized (lock) {
			if (longRunningTime == -1) {
				int count = getIntegerConfigProperty("long.running.time"); //$NON-NLS-1$
				longRunningTime = (count <= 0) ? 3600 : count;
			}
			time = longRunningTime;
		}
		return time;
	}

	public int getMaximumRunningTime() throws TeamRepositoryException {
		int time;
		synchronized (lock) {
			if (maximumRunningTime == -1) {
				int count = getIntegerConfigProperty("maximum.running.time"); //$NON-NLS-1$
				maximumRunningTime = (count <= 0) ? 7200 : count;
			}
			time = maximumRunningTime;
		}
		return time;
	}
	
	/**
	 * Names fall back to "" when the project area handle is null or an item is not found; the
	 * descriptor is only looked up when a project area handle was given.
	 */
	public void logLargeRecordCountWarning(IProjectAreaHandle projectAreaHandle, IReportDescriptorHandle reportDescriptorHandle, String query, int recordCount)
			throws TeamRepositoryException {
		String projectArea = ""; //$NON-NLS-1$
		String descriptor = ""; //$NON-NLS-1$
		
		if (projectAreaHandle != null) {
			try {
				IProjectArea area = (projectAreaHandle instanceof IProjectArea) ? (IProjectArea)projectAreaHandle
								            : (IProjectArea)getItemService().fetchItem(projectAreaHandle, new String [] { "name" } ); //$NON-NLS-1$
				if (area != null) {
					projectArea = area.getName();
				}
				
				if (reportDescriptorHandle != null) {
					IReportDescriptor descr = (reportDescriptorHandle instanceof IReportDescriptor) ? (IReportDescriptor)reportDescriptorHandle
							: (IReportDescriptor)getItemService().fetchItem(reportDescriptorHandle, IRepositoryItemService.COMPLETE);
					if (descr != null) {
						descriptor = descr.getName();
					}
				}
			} catch (com.ibm.team.repository.common.ItemNotFoundException e) {
			}
		}
		String user = getCurrentContributorName();
		getLog().warn(NLS.bind(Messages.getString("InternalReportService.9"), new String [] { user, projectArea, descriptor, //$NON-NLS-1$
				Integer.toString(recordCount), query } ));
	}

	public void logLongRunningTimeWarning(IProjectAreaHandle projectAreaHandle, IReportDescriptorHandle reportDescriptorHandle, String query, int runningTime)
			throws TeamRepositoryException {
		String projectArea = ""; //$NON-NLS-1$
		String descriptor = ""; //$NON-NLS-1$
		
		if (projectAreaHandle != null) {
			try {
				IProjectArea area = (projectAreaHandle instanceof IProjectArea) ? (IProjectArea)projectAreaHandle
								            : (IProjectArea)getItemService().fetchItem(projectAreaHandle, new String [] { "name" } ); //$NON-NLS-1$
				if (area != null) {
					projectArea = area.getName();
				}
				
				if (reportDescriptorHandle != null) {
					IReportDescriptor descr = (reportDescriptorHandle instanceof IReportDescriptor) ? (IReportDescriptor)reportDescriptorHandle
							: (IReportDescriptor)getItemService().fetchItem(reportDescriptorHandle, IRepositoryItemService.COMPLETE);
					if (descr != null) {
						descriptor = descr.getName();
					}
				}
			} catch (com.ibm.team.repository.common.ItemNotFoundException e) {
			}
		}
		String user = getCurrentContributorName();
		getLog().warn(NLS.bind(Messages.getString("InternalReportService.10"), new String [] { user, projectArea, descriptor, //$NON-NLS-1$
				Integer.toString(runningTime), query } ));
	}
	
	/**
	 * The built-in admin contributor passes without a permission check; everyone else needs the
	 * JazzAdmins permission, and a denial returns false instead of throwing.
	 */
	public boolean isDWAdmin()  throws com.ibm.team.repository.common.TeamRepositoryException {
		IContributorHandle authenticatedContributor = getAuthenticatedContributor();
		if (authenticatedContributor != null && authenticatedContributor.getItemId().equals(
				  Contributor.ADMIN_UUID)) {
			return true;
		} 
		try {
			getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
		} catch (com.ibm.team.repository.common.PermissionDeniedException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Content keys look like the design prefix, optionally followed by "." and an extension. A
	 * bare prefix uses the default extension, and other suffixes are skipped. The first usable key
	 * decides: if it has no engine, the search stops and this throws.
	 */
	public IReportEngineService getReportEngine(IReportDescriptor descriptor) throws TeamRepositoryException {
		
		for (String key : descriptor.getContents().keySet()) {
			if (key.startsWith("com.ibm.team.reports.design")) { //$NON-NLS-1$
				key = key.replaceFirst("com.ibm.team.reports.design", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
				String fileExtension = null;
				if (key.length() == 0) {
					fileExtension = reportEngineRegistry.getDefaultFileExtension();
				} else if (key.startsWith(".")) { //$NON-NLS-1$
					fileExtension = key.substring(1);
				} else {
					continue;
				}
				
				IReportEngineService engine = reportEngineRegistry.getEngine(fileExtension);
				if (engine != null) {
					return engine;
				}
				
				break;
			}
		}
		throw new TeamRepositoryException(Messages.getString("InternalReportService.0") + " " + descriptor.getName()); //$NON-NLS-1$
	}

	public IReportEngineService getReportEngineFromFileExtension(String fileExtension)
	    throws TeamRepositoryException {
		
		IReportEngineService engine = reportEngineRegistry.getEngine(fileExtension);
		
		if (engine != null) {
			return engine;
		}

		throw new TeamRepositoryException(Messages.getString("InternalReportService.0") + " " + fileExtension); //$NON-NLS-1$
	}
	
	/**
	 * Keeps flushing after a failure so every descriptor is tried; only the last exception is
	 * rethrown.
	 */
	public void flushAllParameterValues() throws TeamRepositoryException {
		TeamRepositoryException teamRepositoryException = null;
		for (IReportDescriptor descr : fetchReportDescriptors(null, null, null, null, null, 0)) {
			try {
				flushParameterValues(descr);
			} catch (TeamRepositoryException e) {
				teamRepositoryException = e;
			}
		}
		if (teamRepositoryException != null) {
			throw teamRepositoryException;
		}
	}

	public void flushParameterValues(IReportDescriptor reportDescriptor) throws TeamRepositoryException {
		
		if (reportDescriptor == null)
			throw new IllegalArgumentException();
		
		if (!reportDescriptor.supportsDataCaching())
			return;
		
		// Cached values are cleared before the retried save below.
		flushCachedParameterValues(reportDescriptor);
		
		boolean done = false;
		// done is set to true before each attempt, so only StaleDataException causes a retry,
		// after refetching the latest descriptor. Permission denied ends the loop quietly, having
		// flushed only the cache.
		for (int i = 0; !done; i++) {
			try {
				done = true;
				reportDescriptor = (IReportDescriptor) reportDescriptor.getWorkingCopy();
				doSaveReportDescriptor(reportDescriptor);
			} catch (com.ibm.team.repository.common.PermissionDeniedException e) {
				done = true;
			} catch (StaleDataException e) {
				done = false;
			}
			if (!done) {
				// give up after 11 attempts
				if (i >= 10)
					throw new TeamRepositoryException("failed to flush parameter values in repo"); //$NON-NLS-1$
				reportDescriptor = (IReportDescriptor) getItemService().fetchItem(reportDescriptor, IRepositoryItemService.COMPLETE);
			}
		}
	}
	
	/**
	 * A value with no resolution is copied unchanged; null entries in a resolution are dropped, so
	 * the result can be longer or shorter than values.
	 */
	public String[] resolveVariables(IProjectAreaHandle projectArea, int flags, String[] values) throws TeamRepositoryException {
		if (projectArea == null)
			throw new IllegalArgumentException("project area must not be null"); //$NON-NLS-1$
		
		if (values == null)
			throw new IllegalArgumentException("values must not be null"); //$NON-NLS-1$

		List<String> result = new ArrayList<String>(values.length);
		
		for (String value : values) {
			String[] resolution = resolveVariable(projectArea, flags, value);
			if (resolution != null) {
				for (String resolved : resolution) {
					if (resolved != null) {
						result.add(resolved);
					}
				}
			} else {
				result.add(value);
			}
		}
		
		return result.toArray(new String[result.size()]);
		
	}

	public boolean doesReportDescriptorExist(IProjectAreaHandle projectArea, String reportId) throws TeamRepositoryException {
		
		if (reportId == null)
			throw new IllegalArgumentException("Report id must not be null"); //$NON-NLS-1$
		
		if (projectArea == null)
			throw new IllegalArgumentException("Project area must not be null"); //$NON-NLS-1$
		
		// ItemNotFoundException is reported as false, like a null descriptor.
		try {
			IReportDescriptor descriptor = fetchReportDescriptor(projectArea.getItemId().getUuidValue(), reportId);
			if (descriptor != null) {
				return true;
			}
		} catch (ItemNotFoundException e) {
		}
		
		return false;
	}
	
	/**
	 * The default extension, if any, comes first, and is not repeated from the registry list.
	 */
	public String[] fetchAllSupportedFileExtensions() throws TeamRepositoryException {
		String defaultFileExtension = reportEngineRegistry.getDefaultFileExtension();
		String[] fileExtensions = reportEngineRegistry.getFileExtensions();
		
		if (defaultFileExtension == null) {
			return fileExtensions;
		} else {
			List<String> extensions = new ArrayList<String>(fileExtensions.length);
			extensions.add(defaultFileExtension);
			for (String fileExtension: fileExtensions) {
				if (!fileExtension.equals(defaultFileExtension)) {
					extensions.add(fileExtension);
				}
			}
			return extensions.toArray(new String[extensions.size()]); 
		}
	}
	
	public IProjectAreaHandle[] fetchContainingProjectAreas(String reportId) throws TeamRepositoryException {
		
		if (reportId == null) {
			throw new IllegalArgumentException("Report id must not be null"); //$NON-NLS-1$
		}
		
		IServerQueryService queryService = getPublicQueryService();
		
		IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel reportDescriptorQueryModel = IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel.ROOT;
		IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(reportDescriptorQueryModel);
		// Matches descriptors with no process area or with a non-archived one; the returned
		// handles carry only item ids.
		query.filter(reportDescriptorQueryModel.id()._eq(query.newStringArg())._and(reportDescriptorQueryModel.processArea()._isNull()._or(
		             reportDescriptorQueryModel.processArea().archived()._isFalse())));
		query.select(reportDescriptorQueryModel.projectArea().itemId());
		
		IDataQueryResult result = queryService.queryData(query, new Object[] { reportId });
		List<IProjectAreaHandle> projectAreas = new LinkedList<IProjectAreaHandle>();
		while(result.hasNext()) {
			UUID itemId = result.nextDataRow().getUUID(0);
			projectAreas.add((IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(itemId, null));
		}
		return projectAreas.toArray(new IProjectAreaHandle[projectAreas.size()]);
	}

}
