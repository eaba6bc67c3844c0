package com.ibm.team.reports.service.internal;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.ICoreDescriptorHandle;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptorHandle;
import com.ibm.team.reports.common.internal.IReportBundleRegistry;
import com.ibm.team.reports.common.query.IBaseFolderDescriptorQueryModel;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IReportEngineService;
import com.ibm.team.reports.service.IVariableResolverService;
import com.ibm.team.reports.service.internal.util.ResultIterator;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IConfigurationElement;
import org.osgi.util.tracker.ServiceTracker;

public class InternalReportService extends AbstractService implements
		IInternalReportService {

	/**
	 * Holds the rendered HTML for one report; the field is volatile so a value set by one thread
	 * is seen by others without holding a monitor.
	 */
	private static final class ReportLock {
		
		private volatile String reportHtml = null;
		
		public String getReportHtml(){
			return this.reportHtml;
		}
		
		public void setReportHtml(String html){
			this.reportHtml = html;
		}
		
	}
	
	private static final String DEFAULT_REPORT_LINK_TYPE = "com.ibm.team.reports.linktype.defaultReport"; //$NON-NLS-1$
	private static final String DEFAULT_CHART_LINK_TYPE = "com.ibm.team.reports.linktype.defaultChart"; //$NON-NLS-1$
	
	/**
	 * Maps each report file extension to the engine contributed for it through the reportEngine
	 * extension point. All access to engines goes through lock, because extensions can be added or
	 * removed while lookups run.
	 */
	private static class ReportEngineRegistry extends ExtensionRegistryReader<String> {
		
		private static final String EXTENSION_POINT_ID = "reportEngine"; //$NON-NLS-1$
		private static final String ENGINE_ELEMENT_NAME = "engine"; //$NON-NLS-1$
		private static final String FILE_EXTENSION_ATTRIBUTE = "fileExtension"; //$NON-NLS-1$
		private static final String DEFAULT_ATTRIBUTE = "default"; //$NON-NLS-1$
		
		private Map<String, IExtensionServiceElementDescriptor<IReportEngineService>> engines = new HashMap<String, IExtensionServiceElementDescriptor<IReportEngineService>>();
		private String defaultFileExtension = null;
		private final Object lock = new Object();
		
		protected ReportEngineRegistry() {
			super("com.ibm.team.reports.service", EXTENSION_POINT_ID); //$NON-NLS-1$
		}

		/**
		 * Copies the keys under the lock so callers get a snapshot they can iterate while the
		 * registry keeps changing.
		 */
		public String[] getFileExtensions(){
			synchronized(lock){
				Set<String> names = engines.keySet();
				return names.toArray(new String[names.size()]);
			}
		}
		
		public String getDefaultFileExtension(){
			return defaultFileExtension;
		}
		
		/**
		 * Returns null both for an unknown extension and for an engine whose implementation cannot
		 * be obtained; the failure is only logged. getImplementation runs outside the lock so a
		 * slow engine does not block other lookups.
		 */
		public IReportEngineService getEngine(String fileExtension){
			IExtensionServiceElementDescriptor<IReportEngineService> engineElement = null;
			synchronized(lock){
				engineElement = engines.get(fileExtension);
			}
			if (engineElement != null){
				try {
					return (IReportEngineService) engineElement.getImplementation();
				}
				catch(Exception e){
					com.ibm.team.reports.service.internal.util.Util.getLog().error(e.getMessage(), e);
					return null;
				}
			}
			else {
				return null;
			}
		}
		
		@Override
		protected String handleExtensionAdded(IConfigurationElement element){
			if (element.getName().equals(ENGINE_ELEMENT_NAME)){
				String fileExtension = element.getAttribute(FILE_EXTENSION_ATTRIBUTE);
				// If several engines are marked default, the last one added wins.
				if (Boolean.TRUE.toString().equalsIgnoreCase(element.getAttribute(DEFAULT_ATTRIBUTE))) {
					synchronized(lock){
						defaultFileExtension = fileExtension;
					}
				}
				IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
				// An engine is registered only with exactly one extensionService child; otherwise
				// nothing is stored, but the extension is still returned as the key, so a later
				// removal finds no engine to stop.
				if (children.length == 1){
					IConfigurationElement child = children[0];
					IExtensionServiceElementDescriptor<IReportEngineService> extensionServiceElement = (IExtensionServiceElementDescriptor) new ExtensionServiceElementDescriptor(child, IReportEngineService.class);
					try {
						// A failed start is logged and the descriptor is still registered, so
						// lookups for this extension can later return null from getEngine.
						extensionServiceElement.start();
					}
					catch(Exception e){
						com.ibm.team.reports.service.internal.util.Util.getLog().error(e.getMessage(), e);
					}
					synchronized(lock){
						// A second engine for the same extension replaces the first in the map.
						engines.put(fileExtension, extensionServiceElement);
					}
				}
				// The returned extension is the key handed back to handleExtensionRemoved.
				return fileExtension;
			}
			return null;
		}
		
		@Override
		protected void handleExtensionRemoved(IConfigurationElement element, String fileExtension){
			if (element.getName().equals(ENGINE_ELEMENT_NAME)){
				IExtensionServiceElementDescriptor<IReportEngineService> engine = null;
				synchronized(lock){
					engine = engines.remove(fileExtension);
				}
				if (engine != null) {
					try {
						engine.stop();
					}
					catch(Exception e){
						com.ibm.team.reports.service.internal.util.Util.getLog().error(e.getMessage(), e);
					}
				}
			}
		}
		
	}
	
	/**
	 * Maps variable names to the resolver service contributed through the variableResolver
	 * extension point; one resolver descriptor may be stored under several names.
	 */
	private static class VariableResolverRegistry extends ExtensionRegistryReader<String> {
		
		private static final String EXTENSION_POINT_ID = "variableResolver"; //$NON-NLS-1$
		private static final String RESOLVER_ELEMENT_NAME = "resolver"; //$NON-NLS-1$
		private static final String VARIABLES_ATTRIBUTE = "variables"; //$NON-NLS-1$
		
		private Map<String, IExtensionServiceElementDescriptor<IVariableResolverService>> resolvers = new HashMap<String, IExtensionServiceElementDescriptor<IVariableResolverService>>();
		private final Object lock = new Object();
		
		protected VariableResolverRegistry() {
			super("com.ibm.team.reports.service", EXTENSION_POINT_ID); //$NON-NLS-1$
		}

		public String[] getVariables(){
			synchronized(lock){
				Set<String> names = resolvers.keySet();
				return names.toArray(new String[names.size()]);
			}
		}
		
		public IVariableResolverService getResolver(String variable){
			IExtensionServiceElementDescriptor<IVariableResolverService> resolverElement = null;
			synchronized(lock){
				resolverElement = resolvers.get(variable);
			}
			if (resolverElement != null){
				try {
					return (IVariableResolverService) resolverElement.getImplementation();
				}
				catch(Exception e){
					com.ibm.team.reports.service.internal.util.Util.getLog().error(e.getMessage(), e);
					return null;
				}
			}
			else {
				return null;
			}
		}
		
		@Override
		protected String handleExtensionAdded(IConfigurationElement element){
			if (element.getName().equals(RESOLVER_ELEMENT_NAME)){
				// Returned unchanged as the removal key, so add and remove split the same string
				// the same way.
				String variables = element.getAttribute(VARIABLES_ATTRIBUTE);
				IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
				if (children.length == 1){
					IConfigurationElement child = children[0];
					IExtensionServiceElementDescriptor<IVariableResolverService> extensionServiceElement = (IExtensionServiceElementDescriptor) new ExtensionServiceElementDescriptor(child, IVariableResolverService.class);
					try {
						extensionServiceElement.start();
					}
					catch(Exception e){
						com.ibm.team.reports.service.internal.util.Util.getLog().error(e.getMessage(), e);
					}
					synchronized(lock){
						// one resolver may serve several comma-separated variables
						for (String variable : variables.split(",")){ //$NON-NLS-1$
							if (variable != null){
								variable = variable.trim();
								if (variable.length() != 0){
									resolvers.put(variable, extensionServiceElement);
								}	
							}
						}
					}
				}
				return variables;
			}
			return null;
		}
		
		@Override
		protected void handleExtensionRemoved(IConfigurationElement element, String variables){
			if (element.getName().equals(RESOLVER_ELEMENT_NAME)){
				IExtensionServiceElementDescriptor<IVariableResolverService> resolver = null;
				synchronized(lock){
					// All names of this element map to the same descriptor, so stopping whichever
					// one was removed last stops the shared resolver once.
					for (String variable : variables.split(",")){ //$NON-NLS-1$
						if (variable != null){
							variable = variable.trim();
							if (variable.length() != 0){
								resolver = resolvers.remove(variable);
							}
						}
					}
				}
				if (resolver != null) {
					try {
						resolver.stop();
					}
					catch(Exception e){
						com.ibm.team.reports.service.internal.util.Util.getLog().error(e.getMessage(), e);
					}				}
			}
		}
		
	}
	
	/**
	 * Project-area handle built from the snapshot service's null id.
	 */
	private static final IProjectAreaHandle NULL_PROJECT_AREA = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(ISnapshotService.NULL_ID, null);
	
	private static final String UPDATE_CACHE_OPERATION = "com.ibm.team.reports.service.updateCache"; //$NON-NLS-1$
	
	private static final String REPORTING_GROUP = "reporting"; //$NON-NLS-1$
	private static final String HTML_CACHE_HIT_COUNTER = "html cache hit"; //$NON-NLS-1$
	private static final String HTML_CACHE_MISS_COUNTER = "html cache miss"; //$NON-NLS-1$
	private static final String REPORT_DISPLAY_COUNTER = "report display"; //$NON-NLS-1$
	private static final String REPORT_CREATION_DURATION = "report creation"; //$NON-NLS-1$

	private static final String HTML_CACHE_CONTENT_TYPE = "com.ibm.team.reports.html.cache";
	private static final String PARAMETER_GROUP_CACHE_CONTENT_TYPE = "com.ibm.team.reports.parameter.group.cache";
	private static final String PARAMETER_CACHE_CONTENT_TYPE = "com.ibm.team.reports.parameter.cache";
	private static final String TEMP_QUERY_CONTENT_TYPE = "com.ibm.team.reports.temp.query.cache";
	
	private static final Set<String> myReportsFolderNames = new HashSet<String>();
	private static final Set<String> sharedReportsFolderNames = new HashSet<String>();
	
	private final ReportEngineRegistry reportEngineRegistry = new ReportEngineRegistry();
	private final VariableResolverRegistry variableResolverRegistry = new VariableResolverRegistry();
	private final InternalReportService.ReportJobManager reportJobManager = new InternalReportService.ReportJobManager();
	private IReportBundleRegistry reportBundleRegistry = null;
	private String tempFolder = null;
	private Boolean showArchived = null;
	private int maximumRecordCount = -1;
	private int largeRecordCount = -1;
	private int longRunningTime = -1;
	private int maximumRunningTime = -1;
	private ServiceTracker localizationTracker = null;
	private IInternalDataWarehouseService.ProviderType providerType = null;
	private IInternalDataWarehouseService.DataSource dataSource = null;
	private long updateTime = -1L;
	
	private Object lock = new Object();
	
	private Map<String, ReportLock> reportRenderingLocks = new HashMap<String, ReportLock>();

	private final IInternalDataWarehouseService.IListener listener = new IInternalDataWarehouseService.IListener() {
		
		// Does nothing unless the cache-update operation is licensed and the event is a normal
		// warehouse update.
		public void handleEvent(String snapshotName, String event){
			
			try {
				getLicenseService().assertLicense(UPDATE_CACHE_OPERATION);
			}
			catch(LicenseNotGrantedException e){
				return;
			}

			if (!event.equals("Normal Update")) //$NON-NLS-1$
				return;
			
			try {
				// A failure while processing descriptors is only logged, so the snapshot's caches
				// are flushed either way.
				processAllReportDescriptors();
			}
			catch(Exception e){
				getLog().info(e);
			}
						
			flushCaches(snapshotName);
			
		}
	
	};

	/**
	 * The quick variants pass false for every flag to the internal methods; the delete variants
	 * taking handles pass true.
	 */
	@Override
	public void quickSaveReportDescriptor(IReportDescriptor descriptor)
			throws TeamRepositoryException {
		internalSaveReportDescriptor(descriptor, false, false, false);
	}

	@Override
	public IFolderDescriptorHandle quickSaveQueryDescriptor(
			IReportQueryDescriptor descriptor, boolean sharedIfNullFolder)
			throws TeamRepositoryException {
		return internalSaveQueryDescriptor(descriptor, sharedIfNullFolder,
				false, false, false, null);
	}

	@Override
	public ICoreDescriptorHandle[] quickSaveFolderDescriptor(
			IFolderDescriptor descriptor) throws TeamRepositoryException {
		return internalSaveFolderDescriptor(descriptor, false, false, null,
				false);
	}

	@Override
	public void quickDeleteReportDescriptor(IReportDescriptor descriptor)
			throws TeamRepositoryException {
		internalDeleteReportDescriptor(descriptor, false);
	}

	@Override
	public void quickDeleteQueryDescriptor(IReportQueryDescriptor descriptor)
			throws TeamRepositoryException {
		internalDeleteQueryDescriptor(descriptor, false);
	}

	@Override
	public void quickDeleteFolderDescriptor(IFolderDescriptor descriptor)
			throws TeamRepositoryException {
		internalDeleteFolderDescriptor(descriptor, false);
	}

	@Override
	public void quickSetDefaultTeamQueryDescriptor(
			IProcessAreaHandle processArea,
			IReportQueryDescriptorHandle queryHandle)
			throws TeamRepositoryException {
		internalSetDefaultTeamQueryDescriptor(processArea, queryHandle, false);
	}

	@Override
	public void quickSetDefaultReportDescriptor(IProjectAreaHandle projectArea,
			IReportDescriptorHandle reportHandle) throws TeamRepositoryException {
		internalSetDefaultReportDescriptor(projectArea, reportHandle, false);
	}

	@Override
	public ICoreDescriptorHandle[] deleteFolderDescriptor(IFolderDescriptorHandle descriptorHandle)
			throws TeamRepositoryException {
		return internalDeleteFolderDescriptor(descriptorHandle, true);
	}

	@Override
	public void deleteQueryDescriptor(IReportQueryDescriptorHandle descriptorHandle)
			throws TeamRepositoryException {
		internalDeleteQueryDescriptor(descriptorHandle, true);
	}

	@Override
	public ICoreDescriptorHandle[] deleteReportDescriptor(IReportDescriptorHandle descriptorHandle)
			throws TeamRepositoryException {
		return internalDeleteReportDescriptor(descriptorHandle, true);
	}

	@Override
	public IFolderDescriptor[] fetchFolderDescriptors(IContributorHandle owner,
			IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas,
			IFolderDescriptorHandle parent, int flags)
			throws TeamRepositoryException {
		
		List<IFolderDescriptor> descriptors = new ArrayList<IFolderDescriptor>();
		
		// flag bits: 8 adds the system folders, 4 selects private and 1 shared folders
		if ((flags & 8) != 0){
			descriptors.add(getMyReportsFolder());
			descriptors.add(getSharedReportsFolder());
		} 

		// When the parent is one of the system folders, its contents are the root folders that are
		// shared (1) or private (4) to match it. A root that is itself a system folder is replaced
		// by its children, fetched with flags 0.
		IFolderDescriptor systemFolder = getSystemFolder(parent);
		if (systemFolder != null) {
			for (IFolderDescriptor root : fetchRootFolderDescriptors(owner, projectArea, processAreas, systemFolder.isShared() ? 1 : 4)){
				if (isMyReportsFolder(root) || isSharedReportsFolder(root)){
					descriptors.addAll(Arrays.asList(fetchFolderDescriptors(owner, projectArea, processAreas, root, 0)));
				}
				else {
					descriptors.add(root);
				}
			}
		} 
		else 
		if ((flags == 0) || ((flags & 4) != 0) ||
		    ((flags & 1) != 0)) {
		
			IServerQueryService queryService = getPublicQueryService();
			IBaseFolderDescriptorQueryModel.IFolderDescriptorQueryModel folderModel = IBaseFolderDescriptorQueryModel.IFolderDescriptorQueryModel.ROOT;
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(folderModel);
			// Query arguments are positional: each value must be added in the same order as its
			// newItemHandleArg or newBooleanArg call. Util.inHandleArray also appends to this
			// list.
			List queryArgs = new ArrayList();
			
			IPredicate predicate = null;
			if (owner != null) {
				queryArgs.add(owner);
				predicate = folderModel.owner()._eq(query.newItemHandleArg());
			}

			// Without a project area, only folders with no project area or an unarchived one
			// match.
			if (projectArea == null) {
				IPredicate p = folderModel.projectArea()._isNull()._or(folderModel.projectArea().archived()._isFalse());
				if (predicate != null) {
					predicate = predicate._and(p);
				}
				else {
					predicate = p;
				}
			}
			else {
				queryArgs.add(projectArea);
				IPredicate p = folderModel.projectArea()._eq(query.newItemHandleArg());
				if (predicate != null) {
					predicate = predicate._and(p);
				}
				else {
					predicate = p;
				}
			}
			
			// A null or empty array means no process-area restriction beyond excluding archived
			// ones.
			if ((processAreas == null) || (processAreas.length == 0)){
				IPredicate p = folderModel.processArea()._isNull()._or(folderModel.processArea().archived()._isFalse());
				if (predicate != null) {
					predicate = predicate._and(p);
				}
				else {
					predicate = p;
				}
			}
			else {
				IPredicate p = Util.inHandleArray(folderModel.processArea().itemId(), processAreas, folderModel, query, queryArgs);
				if (predicate != null) {
					predicate = predicate._and(p);
				}
				else {
					predicate = p;
				}
			}				
				
			if (parent != null){
				queryArgs.add(parent);
				IPredicate p = folderModel.parent()._eq(query.newItemHandleArg());
				if (predicate != null) {
					predicate = predicate._and(p);
				}
				else {
					predicate = p;
				}
			}
			
			// Flags 4 and 1 each add a condition on shared and are ANDed, so with both set no
			// folder matches.
			if ((flags & 4) != 0){
				queryArgs.add(Boolean.FALSE);
				IPredicate p = folderModel.shared()._eq(query.newBooleanArg());
				if (predicate != null) {
					predicate = predicate._and(p);
				}
				else {
					predicate = p;
				}
			}
			
			if ((flags & 1) != 0){
				queryArgs.add(Boolean.TRUE);
				IPredicate p = folderModel.shared()._eq(query.newBooleanArg());
				if (predicate != null) {
					predicate = predicate._and(p);
				}
				else {
					predicate = p;
				}
			}
						
			// predicate is always set by here, because the project-area step always supplies a
			// condition.
			query.filter(predicate);
			
			ResultIterator folderIterator = new ResultIterator(queryService, query, queryArgs.toArray(new Object[queryArgs.size()]));
			List handles = new ArrayList();
			try {
				while (folderIterator.hasNext()) {
					handles.add(folderIterator.next());
				}
			}
			finally {
				// Closed in finally so the query results are released even if iteration throws.
				folderIterator.close();
			}
			descriptors.addAll(Arrays.asList(fetchItems((IItemHandle[]) handles
					.toArray(new IItemHandle[handles.size()]),
					IRepositoryItemService.COMPLETE)));
			
		}
		
		return descriptors.toArray(new IFolderDescriptor[descriptors.size()]);
	}

	@Override
	public IReportQueryDescriptor[] fetchQueryDescriptors(
			IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas,
			IReportDescriptorHandle report,
			IFolderDescriptorHandle folder, int flags)
			throws TeamRepositoryException {
		// Same as the dashboard variant with no dashboard.
		return fetchQueryDescriptorsForDashboard(owner, projectArea, processAreas, report, folder, flags, null);
	}

}
