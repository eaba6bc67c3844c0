/*
 * Serves report, query and folder descriptors: it fetches them with repository queries, saves,
 * moves and deletes them, and renders reports through pluggable engines. Each save or delete goes
 * through an internal* method. That method either passes a create, modify, move or delete
 * operation to the process area's server process, or calls the do* method that writes the item
 * itself. Rendered HTML and parameter lists sit in the report storage service under keys that
 * start with the report's item id, which lets one report's entries be flushed by key prefix.
 * checkCaches drops all of them when the warehouse provider, data source or last ETL end time
 * changes. Engines and variable resolvers come from two extension registries, and a snapshot
 * listener reprocesses reports and flushes caches after warehouse updates; activate starts these
 * and deactivate stops them.
 */
package com.ibm.team.reports.service.internal;
import com.ibm.team.datawarehouse.common.internal.dto.EtlJobDTO;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.reports.common.ICoreDescriptor;
import com.ibm.team.reports.common.ICoreDescriptorHandle;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptorHandle;
import com.ibm.team.reports.common.ISharableDescriptor;
import com.ibm.team.reports.common.ParameterVariables;
import com.ibm.team.reports.common.dto.IReportBaseParameter;
import com.ibm.team.reports.common.dto.IReportEngineDescriptor;
import com.ibm.team.reports.common.dto.IReportParameterGroupValues;
import com.ibm.team.reports.common.dto.IReportParameterValues;
import com.ibm.team.reports.common.internal.FolderDescriptor;
import com.ibm.team.reports.common.internal.IReportBundleRegistry;
import com.ibm.team.reports.common.internal.ReportsPackage;
import com.ibm.team.reports.common.internal.dto.CustomParamsDTO;
import com.ibm.team.reports.common.internal.dto.DtoFactory;
import com.ibm.team.reports.common.query.IBaseFolderDescriptorQueryModel;
import com.ibm.team.reports.common.query.IBaseReportDescriptorQueryModel;
import com.ibm.team.reports.common.query.IBaseReportQueryDescriptorQueryModel;
import com.ibm.team.reports.common.service.ReportContentsInvalidException;
import com.ibm.team.reports.common.service.ReportDescriptorConflictException;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.reports.service.IReportEngineService;
import com.ibm.team.reports.service.IReportJobProgressMonitor;
import com.ibm.team.reports.service.IVariableResolverService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.reports.service.internal.operations.FolderCreateOperation;
import com.ibm.team.reports.service.internal.operations.FolderDeleteOperation;
import com.ibm.team.reports.service.internal.operations.FolderModifyOperation;
import com.ibm.team.reports.service.internal.operations.FolderMoveOperation;
import com.ibm.team.reports.service.internal.operations.QueryCreateOperation;
import com.ibm.team.reports.service.internal.operations.QueryDeleteOperation;
import com.ibm.team.reports.service.internal.operations.QueryModifyOperation;
import com.ibm.team.reports.service.internal.operations.QueryMoveOperation;
import com.ibm.team.reports.service.internal.operations.QuerySetAsDefaultOperation;
import com.ibm.team.reports.service.internal.operations.ReportCreateOperation;
import com.ibm.team.reports.service.internal.operations.ReportDeleteOperation;
import com.ibm.team.reports.service.internal.operations.ReportModifyOperation;
import com.ibm.team.reports.service.internal.operations.ReportSetAsDefaultOperation;
import com.ibm.team.reports.service.internal.util.Constants;
import com.ibm.team.reports.service.internal.util.ResultIterator;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.validation.IItemValidator;
import com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.service.localization.BundleLocalization;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Resolves variables, looks up team areas and report engines, reads cached server settings and
 * logs slow or oversized report runs. Lazily read settings are guarded by lock.
 * <p>
 * Server-side service that fetches and saves report, query and folder descriptors. Each save
 * checks process permissions only for a non-admin caller when a process area is involved, and
 * raises change events only for shared items.
 */
public class InternalReportService extends AbstractService implements
		IInternalReportService {

	/**
	 * Per-key holder shared by concurrent getRenderedReport calls with the same cache key. The
	 * first caller renders while holding this object's monitor and stores the HTML here. Callers
	 * that were already waiting on the same instance then read it instead of calling the engine
	 * again.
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
	 * Reads the reportEngine extension point and maps each engine element's fileExtension
	 * attribute to a started extension-service descriptor. The extension string is also returned
	 * as the registry key, so handleExtensionRemoved gets it back for the same element. Every read
	 * and write of the map goes through lock.
	 */
	private static class ReportEngineRegistry extends ExtensionRegistryReader<String> {
		
		private static final String EXTENSION_POINT_ID = "reportEngine"; //$NON-NLS-1$
		private static final String ENGINE_ELEMENT_NAME = "engine"; //$NON-NLS-1$
		private static final String FILE_EXTENSION_ATTRIBUTE = "fileExtension"; //$NON-NLS-1$
		private static final String DEFAULT_ATTRIBUTE = "default"; //$NON-NLS-1$
		
		/**
		 * Keys are extensions without a leading dot, which is the form getReportEngine produces
		 * after stripping the design prefix and dot.
		 */
		private Map<String, IExtensionServiceElementDescriptor<IReportEngineService>> engines = new HashMap<String, IExtensionServiceElementDescriptor<IReportEngineService>>();
		/**
		 * Taken from an engine element whose default attribute is true, compared
		 * case-insensitively; a later such element overwrites an earlier one. Stays null when no
		 * engine is marked default, and getReportEngine then passes null to getEngine for a bare
		 * design key.
		 */
		private String defaultFileExtension = null;
		private final Object lock = new Object();
		
		protected ReportEngineRegistry() {
			super("com.ibm.team.reports.service", EXTENSION_POINT_ID); //$NON-NLS-1$
		}

		/**
		 * Copies the keys under the lock into a new array, so callers can iterate the result while
		 * engines are added or removed. The order follows the HashMap and is not defined.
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
		 * Only the map lookup holds the lock; getImplementation runs outside it, so a slow engine
		 * start does not block other lookups. Both an unknown extension and a failing
		 * getImplementation return null, the second after logging.
		 */
		public IReportEngineService getEngine(String fileExtension){
			IExtensionServiceElementDescriptor<IReportEngineService> engineElement = null;
			synchronized(lock){
				engineElement = engines.get(fileExtension);
			}
			if (engineElement != null){
				try {
					return engineElement.getImplementation();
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
			// Elements other than engine return null, so no key is recorded for them and removal
			// ignores them.
			if (element.getName().equals(ENGINE_ELEMENT_NAME)){
				String fileExtension = element.getAttribute(FILE_EXTENSION_ATTRIBUTE);
				// The default flag is recorded before the child check below, so it is set even
				// when this element then registers no engine.
				if (Boolean.TRUE.toString().equalsIgnoreCase(element.getAttribute(DEFAULT_ATTRIBUTE))) {
					synchronized(lock){
						defaultFileExtension = fileExtension;
					}
				}
				IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
				// Exactly one extensionService child is required. With none or several, no engine
				// is registered, but the extension is still returned as the key.
				if (children.length == 1){
					IConfigurationElement child = children[0];
					IExtensionServiceElementDescriptor<IReportEngineService> extensionServiceElement = new ExtensionServiceElementDescriptor(child, IReportEngineService.class);
					// A failed start is only logged and the descriptor is still put in the map;
					// any later failure surfaces when getEngine asks it for the implementation.
					try {
						extensionServiceElement.start();
					}
					catch(Exception e){
						com.ibm.team.reports.service.internal.util.Util.getLog().error(e.getMessage(), e);
					}
					synchronized(lock){
						// A later element with the same extension replaces the earlier map entry.
						engines.put(fileExtension, extensionServiceElement);
					}
				}
				return fileExtension;
			}
			return null;
		}
		
		@Override
		protected void handleExtensionRemoved(IConfigurationElement element, String fileExtension){
			// fileExtension is the value handleExtensionAdded returned for this element. The entry
			// is removed under the lock and stopped outside it, and failures in stop are logged
			// and otherwise ignored.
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
	 * Works like the engine registry but is keyed by variable name. One resolver element lists
	 * several comma-separated variables, and each name maps to the same started descriptor. The
	 * raw attribute string is the registry key handed back on removal.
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

		/**
		 * Snapshot of the registered variable names, copied under the lock; the order is not
		 * defined.
		 */
		public String[] getVariables(){
			synchronized(lock){
				Set<String> names = resolvers.keySet();
				return names.toArray(new String[names.size()]);
			}
		}
		
		/**
		 * A null result means no resolver is registered for that exact string (or its
		 * implementation could not be created), and resolveVariable then returns null for the
		 * value.
		 */
		public IVariableResolverService getResolver(String variable){
			IExtensionServiceElementDescriptor<IVariableResolverService> resolverElement = null;
			synchronized(lock){
				resolverElement = resolvers.get(variable);
			}
			if (resolverElement != null){
				try {
					return resolverElement.getImplementation();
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
				String variables = element.getAttribute(VARIABLES_ATTRIBUTE);
				IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
				// The same single-child rule as for engines applies; without exactly one
				// extensionService child nothing is mapped, though the variables string is still
				// returned as the key.
				if (children.length == 1){
					IConfigurationElement child = children[0];
					IExtensionServiceElementDescriptor<IVariableResolverService> extensionServiceElement = new ExtensionServiceElementDescriptor(child, IVariableResolverService.class);
					try {
						extensionServiceElement.start();
					}
					catch(Exception e){
						com.ibm.team.reports.service.internal.util.Util.getLog().error(e.getMessage(), e);
					}
					synchronized(lock){
						// one resolver may serve several comma-separated variables
						for (String variable : variables.split(",")){ //$NON-NLS-1$
							// Each entry is trimmed, so "a, b" registers "a" and "b"; empty
							// entries from "a,,b" or a trailing comma are skipped.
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
			// Every listed name is removed. They were all mapped to one descriptor when the
			// element was added, and the descriptor removed for the last non-empty name is the one
			// stopped.
			if (element.getName().equals(RESOLVER_ELEMENT_NAME)){
				IExtensionServiceElementDescriptor<IVariableResolverService> resolver = null;
				synchronized(lock){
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
	 * Handle whose item id is ISnapshotService.NULL_ID; resolveVariable returns null for it
	 * without fetching anything.
	 */
	private static final IProjectAreaHandle NULL_PROJECT_AREA = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(ISnapshotService.NULL_ID, null);
	
	/**
	 * License operation checked by the snapshot listener; without it, warehouse events are ignored
	 * entirely.
	 */
	private static final String UPDATE_CACHE_OPERATION = "com.ibm.team.reports.service.updateCache"; //$NON-NLS-1$
	
	private static final String REPORTING_GROUP = "reporting"; //$NON-NLS-1$
	private static final String HTML_CACHE_HIT_COUNTER = "html cache hit"; //$NON-NLS-1$
	private static final String HTML_CACHE_MISS_COUNTER = "html cache miss"; //$NON-NLS-1$
	private static final String REPORT_DISPLAY_COUNTER = "report display"; //$NON-NLS-1$
	private static final String REPORT_CREATION_DURATION = "report creation"; //$NON-NLS-1$

	/**
	 * Storage content types: rendered HTML, parameter-group lists, single-parameter lists and
	 * serialized temporary queries. checkCaches clears the first three together; the temporary
	 * query store is only written and deleted per query.
	 */
	private static final String HTML_CACHE_CONTENT_TYPE = "com.ibm.team.reports.html.cache";
	private static final String PARAMETER_GROUP_CACHE_CONTENT_TYPE = "com.ibm.team.reports.parameter.group.cache";
	private static final String PARAMETER_CACHE_CONTENT_TYPE = "com.ibm.team.reports.parameter.cache";
	private static final String TEMP_QUERY_CONTENT_TYPE = "com.ibm.team.reports.temp.query.cache";
	
	/**
	 * Localized names of the two system folders for every available locale, filled on first use by
	 * isMyReportsFolder and isSharedReportsFolder. Static, so the filled sets are shared by all
	 * instances of the service.
	 */
	private static final Set<String> myReportsFolderNames = new HashSet<String>();
	private static final Set<String> sharedReportsFolderNames = new HashSet<String>();
	
	/**
	 * Both registries are created with the service but read no extensions until activate calls
	 * start.
	 */
	private final ReportEngineRegistry reportEngineRegistry = new ReportEngineRegistry();
	private final VariableResolverRegistry variableResolverRegistry = new VariableResolverRegistry();
	/**
	 * Tracks engine calls made by this service and by callers of startReportJob, so they can be
	 * listed and cancelled.
	 */
	private final InternalReportService.ReportJobManager reportJobManager = new InternalReportService.ReportJobManager();
	/**
	 * Registry of contributed reports.
	 */
	private IReportBundleRegistry reportBundleRegistry = null;
	/**
	 * deactivate puts tempFolder, showArchived, maximumRecordCount, largeRecordCount and
	 * longRunningTime back to these initial values.
	 */
	private String tempFolder = null;
	private Boolean showArchived = null;
	/**
	 * -1 means not read yet. The getter replaces any configured value of zero or less with the
	 * Constants default, so after one read the field never holds -1.
	 */
	private int maximumRecordCount = -1;
	private int largeRecordCount = -1;
	private int longRunningTime = -1;
	/**
	 * Lazily read like the counts above, through getMaximumRunningTime.
	 */
	private int maximumRunningTime = -1;
	/**
	 * Opened lazily in getLocalization and closed in deactivate; both paths hold lock.
	 */
	private ServiceTracker localizationTracker = null;
	/**
	 * The provider type, data source and update time seen by the last checkCaches call. They start
	 * as null, null and -1, so the first checkCaches call always clears the caches.
	 */
	private IInternalDataWarehouseService.ProviderType providerType = null;
	private IInternalDataWarehouseService.DataSource dataSource = null;
	private long updateTime = -1L;
	
	/**
	 * Guards every lazily initialised field above, so concurrent callers see one computed value.
	 * Guards localizationTracker and the warehouse state fields.
	 */
	private Object lock = new Object();
	
	// key is the unique key for a specific report
	private Map<String, ReportLock> reportRenderingLocks = new HashMap<String, ReportLock>();

	/**
	 * Snapshot listener registered in activate and removed in deactivate. On a licensed server and
	 * a "Normal Update" event it reprocesses reports that have no data sets, then flushes the
	 * caches tied to that snapshot. Any other event name is ignored.
	 */
	private final IInternalDataWarehouseService.IListener listener = new IInternalDataWarehouseService.IListener() {
		
		public void handleEvent(String snapshotName, String event){
			
			try {
				getLicenseService().assertLicense(UPDATE_CACHE_OPERATION);
			}
			catch(LicenseNotGrantedException e){
				return;
			}

			// The event name must match exactly, case included.
			if (!event.equals("Normal Update")) //$NON-NLS-1$
				return;
			
			try {
				// A failure while reprocessing is only logged at info level, so the cache flush
				// below still runs.
				processAllReportDescriptors();
			}
			catch(Exception e){
				getLog().info(e);
			}
						
			flushCaches(snapshotName);
			
		}
	
	};

	/**
	 * The quick variants pass false for engine processing, permission checks and change events. A
	 * new report with empty contents still gets processed, because internalSaveReportDescriptor
	 * forces that case.
	 */
	@Override
	public void quickSaveReportDescriptor(IReportDescriptor descriptor)
			throws TeamRepositoryException {
		internalSaveReportDescriptor(descriptor, false, false, false);
	}

	/**
	 * A query without a folder is still placed in a root folder chosen by sharedIfNullFolder. The
	 * save skips the process operation and raises no events, and it is never treated as a move.
	 */
	@Override
	public IFolderDescriptorHandle quickSaveQueryDescriptor(
			IReportQueryDescriptor descriptor, boolean sharedIfNullFolder)
			throws TeamRepositoryException {
		return internalSaveQueryDescriptor(descriptor, sharedIfNullFolder,
				false, false, false, null);
	}

	/**
	 * Saves directly through doSaveFolderDescriptor, which still pushes sharing and process-area
	 * changes down to child folders and queries.
	 */
	@Override
	public ICoreDescriptorHandle[] quickSaveFolderDescriptor(
			IFolderDescriptor descriptor) throws TeamRepositoryException {
		return internalSaveFolderDescriptor(descriptor, false, false, null,
				false);
	}

	/**
	 * With checkPermissions false the delete goes straight to the do* method. A shared report in a
	 * process area still raises a delete change event.
	 */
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

	/**
	 * Skips the process operation and replaces the team's default links directly.
	 */
	@Override
	public void quickSetDefaultTeamQueryDescriptor(
			IProcessAreaHandle processArea,
			IReportQueryDescriptorHandle queryHandle)
			throws TeamRepositoryException {
		internalSetDefaultTeamQueryDescriptor(processArea, queryHandle, false);
	}

	/**
	 * Skips the process operation and replaces the project area's default report links directly.
	 */
	@Override
	public void quickSetDefaultReportDescriptor(IProjectAreaHandle projectArea,
			IReportDescriptorHandle reportHandle) throws TeamRepositoryException {
		internalSetDefaultReportDescriptor(projectArea, reportHandle, false);
	}

	/**
	 * The returned handles cover the folder and everything deleted under it: queries, subfolders
	 * and their contents.
	 */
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

	/**
	 * Returns complete folder items matching the non-null arguments, combined with AND. When
	 * parent is one of the two synthetic system folders, no query on parent runs. Instead the real
	 * root folders with the matching sharing are fetched, and any root named like a system folder
	 * is replaced by its children, so the synthetic folder appears to hold them. Bit 8
	 * additionally puts the two synthetic folders at the front of the result.
	 */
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

		// getSystemFolder matches only the two fixed item ids; null or any other parent goes to
		// the query branch.
		IFolderDescriptor systemFolder = getSystemFolder(parent);
		if (systemFolder != null) {
			// Flag 1 is passed for the shared system folder and 4 for the private one. The
			// recursive call passes flags 0, so it runs the query branch with the real root as
			// parent.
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
		
			// Reached when parent is not a system folder and flags is 0 or has bit 4 or bit 1;
			// flags of exactly 8 return only the two synthetic folders.
			IServerQueryService queryService = getPublicQueryService();
			IBaseFolderDescriptorQueryModel.IFolderDescriptorQueryModel folderModel = IBaseFolderDescriptorQueryModel.IFolderDescriptorQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(folderModel);
			List queryArgs = new ArrayList();
			
			// Each clause below is ANDed onto predicate, and every value added to queryArgs is
			// added next to the placeholder it fills, so the arguments stay in placeholder order.
			IPredicate predicate = null;
			if (owner != null) {
				queryArgs.add(owner);
				predicate = folderModel.owner()._eq(query.newItemHandleArg());
			}

			// With no project area given, folders with no project area or an unarchived one are
			// kept, which hides folders of archived project areas.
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
			
			// With process areas given, Util.inHandleArray builds the membership test and appends
			// its own arguments to queryArgs, after any owner and project-area arguments.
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
			
			// Bits 4 and 1 together require shared to be both false and true, so flags 5 returns
			// no queried folders.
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
						
			// predicate is never null here, because the project-area clause always adds a term.
			query.filter(predicate);
			
			// Handles are collected first and the iterator is closed in finally, so the query
			// result is released even when iteration fails and before the item fetch starts.
			ResultIterator folderIterator = new ResultIterator(queryService, query, queryArgs.toArray(new Object[queryArgs.size()]));
			List handles = new ArrayList();
			try {
				while (folderIterator.hasNext()) {
					handles.add(folderIterator.next());
				}
			}
			finally {
				folderIterator.close();
			}
			descriptors.addAll((List) Arrays.asList(fetchItems((IItemHandle[]) handles
					.toArray(new IItemHandle[handles.size()]),
					IRepositoryItemService.COMPLETE)));
			
		}
		
		return descriptors.toArray(new IFolderDescriptor[descriptors.size()]);
	}

	/**
	 * Delegates with a null filter.
	 */
	@Override
	public IReportQueryDescriptor[] fetchQueryDescriptors(
			IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas,
			IReportDescriptorHandle report,
			IFolderDescriptorHandle folder, int flags)
			throws TeamRepositoryException {
		return fetchQueryDescriptorsForDashboard(owner, projectArea, processAreas, report, folder, flags, null);
	}

	@Override
	public IReportQueryDescriptor[] fetchQueryDescriptorsForDashboard(
			IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas, IReportDescriptorHandle report,
			IFolderDescriptorHandle folder, int flags, String filter)
			throws TeamRepositoryException {
		// For a system folder, queries come only from the roots named like My Reports or Shared
		// Reports, each fetched with that root as folder and the caller's flags. Other roots
		// contribute nothing here, unlike in fetchFolderDescriptors.
		IFolderDescriptor systemFolder = getSystemFolder(folder);
		if (systemFolder != null) {
			IFolderDescriptor[] roots = fetchRootFolderDescriptors(owner,
					projectArea, processAreas,
					systemFolder.isShared() ? 1 : 4);
			List descriptors = new ArrayList(roots.length);
			for (IFolderDescriptor root : roots) {
				if (isMyReportsFolder(root) || isSharedReportsFolder(root)) {
					descriptors.addAll(Arrays.asList(fetchQueryDescriptors(
							owner, projectArea, processAreas, report, root,
							flags)));
				}
			}
			return (IReportQueryDescriptor[]) descriptors
					.toArray(new IReportQueryDescriptor[descriptors.size()]);
		}

		// Owner, project area, process area and sharing are all tested on the query's folder,
		// since those properties belong to the folder.
		IServerQueryService queryService = getPublicQueryService();
		IBaseReportQueryDescriptorQueryModel.IReportQueryDescriptorQueryModel queryModel = IBaseReportQueryDescriptorQueryModel.IReportQueryDescriptorQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY
				.newInstance(queryModel);
		List queryArgs = new ArrayList();
		IPredicate predicate = null;
		if (owner != null) {
			queryArgs.add(owner);
			predicate = queryModel.folder().owner()
					._eq(query.newItemHandleArg());
		}
		if (projectArea == null) {
			IPredicate p = queryModel.folder().projectArea()
					._isNull()
					._or(queryModel.folder().projectArea().archived()
							._isFalse());
			if (predicate != null) {
				predicate = predicate._and(p);
			} else {
				predicate = p;
			}
		} else {
			queryArgs.add(projectArea);
			IPredicate p = queryModel.folder().projectArea()
					._eq(query.newItemHandleArg());
			if (predicate != null) {
				predicate = predicate._and(p);
			} else {
				predicate = p;
			}
		}
		if (processAreas == null || processAreas.length == 0) {
			IPredicate p = queryModel.folder().processArea()
					._isNull()
					._or(queryModel.folder().processArea().archived()
							._isFalse());
			if (predicate != null) {
				predicate = predicate._and(p);
			} else {
				predicate = p;
			}
		} else {
			// The membership test is built on the folder's process area, and its arguments are
			// appended to queryArgs in order.
			IPredicate p = Util.inHandleArray(queryModel.folder()
					.processArea().itemId(), processAreas,
					queryModel.folder().processArea(), query, queryArgs);
			if (predicate != null) {
				predicate = predicate._and(p);
			} else {
				predicate = p;
			}
		}
		if (folder != null) {
			queryArgs.add(folder);
			IPredicate p = queryModel.folder()._eq(query.newItemHandleArg());
			if (predicate != null) {
				predicate = predicate._and(p);
			} else {
				predicate = p;
			}
		}
		if (report != null) {
			queryArgs.add(report);
			IPredicate p = queryModel.report()._eq(query.newItemHandleArg());
			if (predicate != null) {
				predicate = predicate._and(p);
			} else {
				predicate = p;
			}
		}
		if ((flags & 4) != 0) {
			queryArgs.add(false);
			IPredicate p = queryModel.folder().shared()
					._eq(query.newBooleanArg());
			if (predicate != null) {
				predicate = predicate._and(p);
			} else {
				predicate = p;
			}
		}
		if ((flags & 1) != 0) {
			queryArgs.add(true);
			IPredicate p = queryModel.folder().shared()
					._eq(query.newBooleanArg());
			if (predicate != null) {
				predicate = predicate._and(p);
			} else {
				predicate = p;
			}
		}
		// Bit 0x10 keeps queries whose report id, lowercased, starts with "micro" (indexOf equals
		// 0); bit 0x20 below keeps those whose id does not. Setting both returns nothing.
		if ((flags & 0x10) != 0) {
			IPredicate p = queryModel.report().id()._lower()._indexOf("micro")
					._eq(0);
			if (predicate != null) {
				predicate = predicate._and(p);
			} else {
				predicate = p;
			}
		}
		if ((flags & 0x20) != 0) {
			IPredicate p = queryModel.report().id()._lower()._indexOf("micro")
					._notEq(0);
			if (predicate != null) {
				predicate = predicate._and(p);
			} else {
				predicate = p;
			}
		}
		query.filter(predicate);
		ResultIterator reportIterator = new ResultIterator(queryService, query,
				queryArgs.toArray(new Object[queryArgs.size()]));
		List handles = new ArrayList();
		try {
			while (reportIterator.hasNext()) {
				handles.add(reportIterator.next());
			}
		} finally {
			reportIterator.close();
		}
		List descriptors = new ArrayList(Arrays.asList(fetchItems(
				(IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]),
				IRepositoryItemService.COMPLETE)));
		return (IReportQueryDescriptor[]) descriptors
				.toArray(new IReportQueryDescriptor[descriptors.size()]);
	}

	/**
	 * Runs through the public query service, so it honours the caller's read permissions. It
	 * throws ItemNotFoundException when no report matches and ReportDescriptorConflictException
	 * when several do.
	 */
	@Override
	public IReportDescriptor fetchReportDescriptor(String projectAreaId,
			String reportId) throws TeamRepositoryException {
		if (reportId == null) {
			throw new IllegalArgumentException("Report id must not be null");
		}
		IServerQueryService queryService = getPublicQueryService();
		return fetchReportDescriptor(projectAreaId,
				reportId, queryService, false);
	}

	/**
	 * The flag bits and the parameters filter are applied in internalFetchReportDescriptors.
	 */
	@Override
	public IReportDescriptor[] fetchReportDescriptors(
			IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas, String snapshotName,
			String[] parameters, int flags) throws TeamRepositoryException {

		IServerQueryService queryService = getPublicQueryService();
		return internalFetchReportDescriptors(queryService, owner, projectArea,
				processAreas, snapshotName, parameters, flags);
	}

	/**
	 * Lists bundle-registered reports whose id has no descriptor yet in the process area's project
	 * area. Each is returned as an unsaved shared descriptor owned by the caller. The display name
	 * comes from the first client locale whose bundle localization has a key equal to the report
	 * id, and otherwise is the registry name.
	 */
	@Override
	public IReportDescriptor[] fetchMissingSharedReportDescriptors(
			IProcessAreaHandle processAreaHandle) throws TeamRepositoryException {
		if (processAreaHandle == null) {
			throw new IllegalArgumentException("Process area must not be null");
		}
		IProcessArea processArea = (IProcessArea) getItemService()
				.fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
		IReportDescriptor[] currentReports = fetchReportDescriptors(null,
				processArea.getProjectArea(), null, null, null, 0);
		// The registry map is copied, so removing existing ids does not change the registry.
		Map map = new HashMap(reportBundleRegistry.getIdToInfoMap());
		for (IReportDescriptor report : currentReports) {
			map.remove(report.getId());
		}
		List missingReports = new ArrayList(map.size());
		for (Iterator iterator = map.values().iterator(); iterator.hasNext();) {
			IReportBundleRegistry.ReportInfo info = (IReportBundleRegistry.ReportInfo) iterator.next();
			Bundle bundle = Platform.getBundle(info.bundle);
			String name = info.name;
			Locale locale;
			// Without a resolvable bundle, the registry name is used unchanged.
			if (bundle != null) {
				Enumeration locales = ClientMessages.getLocales();
				while (locales.hasMoreElements()) {
					locale = (Locale) locales.nextElement();
					if (locale == null) {
						continue;
					}
					// A locale with no localization, or one missing the key, moves on to the next
					// locale; the first hit ends the search.
					ResourceBundle resourceBundle = getLocalization(bundle,
							locale.toString());
					if (resourceBundle == null) {
						continue;
					}
					try {
						name = resourceBundle.getString(info.id);
						break;
					} catch (MissingResourceException e) {
						// to the next
					}
				}
			}
			IReportDescriptor report = (IReportDescriptor) IReportDescriptor.ITEM_TYPE
					.createItem();
			report.setName(name);
			report.setId(info.id);
			report.setDescription(name);
			// Only set up in memory and never saved; the caller decides whether to save it.
			report.setup(processArea.getProjectArea(), processAreaHandle,
					getAuthenticatedContributor(), true);
			missingReports.add(report);
		}
		return (IReportDescriptor[]) missingReports
				.toArray(new IReportDescriptor[missingReports.size()]);
	}

	/**
	 * Compares the ids of all reports in the target project area with the shared reports (flag 1)
	 * of the source project area. Each source report whose id is missing becomes a new, unsaved
	 * shared copy. Its content keys are copied with null values, so the copy names each content
	 * slot but holds no content of its own.
	 */
	@Override
	public IReportDescriptor[] fetchMissingReportDescriptors(
			IProcessAreaHandle processAreaHandle,
			IProjectAreaHandle sourceProjectArea) throws TeamRepositoryException {
		if (processAreaHandle == null) {
			throw new IllegalArgumentException("Process area must not be null");
		}
		if (sourceProjectArea == null) {
			throw new IllegalArgumentException("Source project area must not be null");
		}
		IProcessArea processArea = (IProcessArea) getItemService()
				.fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
		IReportDescriptor[] currentReports = fetchReportDescriptors(null,
				processArea.getProjectArea(), null, null, null, 0);
		IReportDescriptor[] sourceReports = fetchReportDescriptors(null,
				sourceProjectArea, null, null, null, 1);
		Set currentReportIds = new HashSet();
		for (IReportDescriptor reportDescriptor : currentReports) {
			currentReportIds.add(reportDescriptor.getId());
		}
		List missingReports = new ArrayList();
		for (IReportDescriptor sourceReport : sourceReports) {
			if (!currentReportIds.contains(sourceReport.getId())) {
				IReportDescriptor report = (IReportDescriptor) IReportDescriptor.ITEM_TYPE
						.createItem();
				report.setName(sourceReport.getName());
				report.setId(sourceReport.getId());
				report.setDescription(sourceReport.getDescription());
				report.setup(processArea.getProjectArea(),
						processAreaHandle, getAuthenticatedContributor(), true);
				for (String contentKey : sourceReport.getContents().keySet()) {
					report.getContents().put(contentKey, null);
				}
				missingReports.add(report);
			}
		}
		return (IReportDescriptor[]) missingReports
				.toArray(new IReportDescriptor[missingReports.size()]);
	}

	/**
	 * Same filter as the query branch of fetchFolderDescriptors, but the predicate starts with
	 * parent is null, so every later clause ANDs directly. No system-folder expansion happens
	 * here; bit 8 only adds the two synthetic folders.
	 */
	@Override
	public IFolderDescriptor[] fetchRootFolderDescriptors(
			IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas, int flags)
			throws TeamRepositoryException {
		List descriptors = new ArrayList();

		if ((flags & 8) != 0) {
			descriptors.add(getMyReportsFolder());
			descriptors.add(getSharedReportsFolder());
		}
		if (flags == 0 || ((flags & 4) != 0)
				|| ((flags & 1) != 0)) {
			IServerQueryService queryService = getPublicQueryService();
			IBaseFolderDescriptorQueryModel.IFolderDescriptorQueryModel folderModel = IBaseFolderDescriptorQueryModel.IFolderDescriptorQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY
					.newInstance(folderModel);
			List queryArgs = new ArrayList();

			IPredicate predicate = folderModel.parent()._isNull();
			if (owner != null) {
				queryArgs.add(owner);
				predicate = predicate._and(folderModel.owner()._eq(
						query.newItemHandleArg()));
			}
			if (projectArea == null) {
				predicate = predicate._and(folderModel.projectArea()._isNull()
						._or(folderModel.projectArea().archived()._isFalse()));
			} else {
				queryArgs.add(projectArea);
				predicate = predicate._and(folderModel.projectArea()._eq(
						query.newItemHandleArg()));
			}
			if (processAreas == null || processAreas.length == 0) {
				predicate = predicate._and(folderModel.processArea()._isNull()
						._or(folderModel.processArea().archived()._isFalse()));
			} else {
				predicate = predicate._and(Util.inHandleArray(folderModel.processArea().itemId(),
						processAreas, folderModel.processArea(), query, queryArgs));
			}
			if ((flags & 4) != 0) {
				queryArgs.add(false);
				predicate = predicate._and(folderModel.shared()._eq(
						query.newBooleanArg()));
			}
			if ((flags & 1) != 0) {
				queryArgs.add(true);
				predicate = predicate._and(folderModel.shared()._eq(
						query.newBooleanArg()));
			}
			query.filter(predicate);
			ResultIterator folderIterator = new ResultIterator(queryService,
					query, queryArgs.toArray(new Object[queryArgs.size()]));
			List handles = new ArrayList();
			try {
				while (folderIterator.hasNext()) {
					handles.add(folderIterator.next());
				}
			} finally {
				folderIterator.close();
			}
			descriptors.addAll(Arrays.asList(fetchItems(
					(IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]),
					IRepositoryItemService.COMPLETE)));
		}
		return (IFolderDescriptor[]) descriptors
				.toArray(new IFolderDescriptor[descriptors.size()]);
	}

	/**
	 * First looks for a default link from the contributor to a query whose report is in the given
	 * project area, which costs two item fetches per link. If none is found, it walks the
	 * project's team areas that include the contributor. It returns the target of the first item
	 * link from the first such team, without checking which project that query belongs to. Returns
	 * null when both steps find nothing.
	 */
	@Override
	public IReportQueryDescriptorHandle getDefaultQueryDescriptor(
			IContributorHandle contributor, IProjectAreaHandle projectAreaHandle)
			throws TeamRepositoryException {
		IRepositoryItemService itemService = getItemService();
		ILinkService linkService = getLinkService();
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService
				.getServiceLibrary(ILinkServiceLibrary.class);
		IReference source = linkServiceLibrary.referenceFactory()
				.createReferenceToItem(contributor);
		Object[] links = linkService.findAuditableLinksByNamesBySource(
				new String[] { "com.ibm.team.reports.linktype.defaultReport" },
				source);
		for (int i = 0; i < links.length; i++) {
			IReference ref = ((ILink) links[i]).getTargetRef();
			if (ref.isItemReference()) {
				IReportQueryDescriptorHandle queryHandle = (IReportQueryDescriptorHandle) ((IItemReference) ref)
						.getReferencedItem();
				IReportQueryDescriptor query = (IReportQueryDescriptor) itemService
						.fetchItem(queryHandle,
								IRepositoryItemService.COMPLETE);
				IReportDescriptor report = (IReportDescriptor) itemService
						.fetchItem(query.getReport(),
								IRepositoryItemService.COMPLETE);
				IProjectAreaHandle candidateProjectArea = report
						.getProjectArea();
				// A report with no project area never matches.
				if (candidateProjectArea != null && candidateProjectArea.getItemId().equals(
						projectAreaHandle.getItemId())) {
					return queryHandle;
				}
			}
		}
		IProjectArea projectArea = (IProjectArea) itemService.fetchItem(
				projectAreaHandle, IRepositoryItemService.COMPLETE);
		List teamAreaHandles = projectArea.getTeamAreas();
		IItem[] teamAreas = fetchItems((ITeamAreaHandle[]) teamAreaHandles
				.toArray(new ITeamAreaHandle[teamAreaHandles.size()]),
				IRepositoryItemService.COMPLETE);
		for (int i = 0; i < teamAreas.length; i++) {
			ITeamArea teamArea = (ITeamArea) teamAreas[i];
			// Teams are checked in the order getTeamAreas lists them.
			if (teamArea.hasMember(contributor)) {
				IReference teamSource = linkServiceLibrary.referenceFactory()
						.createReferenceToItem(teamArea);
				Object[] teamLinks = linkService
						.findAuditableLinksByNamesBySource(
								new String[] { "com.ibm.team.reports.linktype.defaultReport" },
								teamSource);
				for (int j = 0; j < teamLinks.length; j++) {
					IReference ref = ((ILink) teamLinks[j]).getTargetRef();
					if (ref.isItemReference()) {
						return (IReportQueryDescriptorHandle) ((IItemReference) ref)
								.getReferencedItem();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first default link from the project area whose target report lies in that same
	 * project area, or null. A link whose report is in another project is skipped.
	 */
	@Override
	public IReportDescriptorHandle getDefaultReportDescriptor(
			IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IRepositoryItemService itemService = getItemService();
		ILinkService linkService = getLinkService();
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService
				.getServiceLibrary(ILinkServiceLibrary.class);
		IReference source = linkServiceLibrary.referenceFactory()
				.createReferenceToItem(projectArea);
		Object[] links = linkService.findAuditableLinksByNamesBySource(
				new String[] { "com.ibm.team.reports.linktype.defaultChart" },
				source);
		for (int i = 0; i < links.length; i++) {
			IReference ref = ((ILink) links[i]).getTargetRef();
			if (ref.isItemReference()) {
				IReportDescriptorHandle reportHandle = (IReportDescriptorHandle) ((IItemReference) ref)
						.getReferencedItem();
				if (reportHandle != null) {
					IReportDescriptor report = (IReportDescriptor) itemService
							.fetchItem(reportHandle,
									IRepositoryItemService.COMPLETE);
					IProjectAreaHandle reportProjectArea = report
							.getProjectArea();
					if (reportProjectArea != null
							&& reportProjectArea.getItemId().equals(
									projectArea.getItemId())) {
						return reportHandle;
					}
				}
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.team.reports.service.IInternalReportService#
	 * getDefaultProcessArea
	 * (com.ibm.team.process.common.IProjectAreaHandle,
	 * com.ibm.team.repository.common.IContributorHandle)
	 */
	@Override
	public IProcessAreaHandle getDefaultProcessArea(IProjectAreaHandle projectArea, IContributorHandle contributor)
			throws TeamRepositoryException {
		if (projectArea == null) {
			throw new IllegalArgumentException();
		}
		// The first team area getTeamAreas returns for the contributor wins; with none, the
		// project area itself is the default.
		List teamAreas = com.ibm.team.reports.service.internal.util.Util.getTeamAreas(getPublicQueryService(),
				projectArea, contributor);
		if (teamAreas.isEmpty()) {
			return projectArea;
		}
		return (ITeamAreaHandle) teamAreas.get(0);
	}

    @Override
    public IReportBaseParameter[] getParameters(IReportDescriptor reportDescriptor) throws TeamRepositoryException {
        // The engine is chosen from the descriptor's design content key; getReportEngine throws
        // when none fits.
        return getReportEngine(reportDescriptor).getParameters(reportDescriptor);
    }

    /**
     * Returns the group's parameter lists, read from the parameter-group cache for reports that
     * support data caching and otherwise computed by the report engine. Variable entries are then
     * added to each parameter. The engine result is cached before they are added, and the DTO is
     * copied with EcoreUtil first, so stored lists never hold those entries.
     */
    @Override
    public IReportParameterGroupValues getParameterGroupValues(IReportDescriptorHandle descriptor, String groupName, boolean showArchived)
            throws TeamRepositoryException {
        if (descriptor == null)
            throw new IllegalArgumentException();

        if (groupName == null)
            throw new IllegalArgumentException();

        IRepositoryItemService itemService = getItemService();
        IReportDescriptor report = (IReportDescriptor)itemService.fetchItem(descriptor, IRepositoryItemService.COMPLETE);
        IProjectArea projectArea = (IProjectArea)itemService.fetchItem(report.getProjectArea(), IRepositoryItemService.COMPLETE);

        try {

            IContentService contentService = getContentService();

            ParameterGroupValues values = null;

            if (report.supportsDataCaching()) {
                // checkCaches runs first, so entries from an earlier warehouse state are cleared
                // before the read.
                checkCaches();

                values = getCachedParameterGroupValues(report, groupName, showArchived, contentService);
            }

            if (values == null) {

                // The job is listed while the engine runs, so it can be shown and cancelled;
                // finishJob in finally removes it even when the engine fails.
                ReportJob reportJob = reportJobManager.startReportJob(report, NLS.bind(Messages.getString("InternalReportService.8"), groupName), getCurrentUserId()); //$NON-NLS-1$

                try {
                    // The cache key built from these values also covers group name, showArchived,
                    // the first client locale and the caller's project areas.
                    values = new ParameterGroupValues(getReportEngine(report).getParameterGroupValues(report, groupName, showArchived, reportJob), showArchived);
                    if (report.supportsDataCaching()) {
                        cacheParameterGroupValues(report, groupName, values);
                    }
                } finally {
                    reportJobManager.finishJob(reportJob);
                }

            }
            IReportParameterGroupValues dto = (IReportParameterGroupValues)EcoreUtil.copy((EObject)values.dto);
            for (IReportParameterValues d : dto.getParameters()) {
                addVariablesToParameterDTO(projectArea, d);
            }

            return dto;

        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }

    }

    /**
     * Returns one parameter's value tree from the engine or the parameter cache and adds variable
     * entries to a copy of it. filter and the other parameter values go to the engine only when
     * computing.
     */
    @Override
    public IReportParameterValues getParameterValues(IReportDescriptorHandle descriptor, String parameterName, boolean showArchived, String filter,
            Map<String, String> parameterValues) throws TeamRepositoryException {
        if (descriptor == null)
            throw new IllegalArgumentException();
        if (parameterName == null)
            throw new IllegalArgumentException();

        IRepositoryItemService itemService = getItemService();
        IReportDescriptor report = (IReportDescriptor)itemService.fetchItem(descriptor, IRepositoryItemService.COMPLETE);
        IProjectArea projectArea = (IProjectArea)itemService.fetchItem(report.getProjectArea(), IRepositoryItemService.COMPLETE);

        try {

            IContentService contentService = getContentService();

            ParameterValues values = null;

            if (report.supportsDataCaching() && filter == null) {
                checkCaches();

                values = getCachedParameterValues(report, parameterName, showArchived, contentService);
            }

            if (values == null) {

                ReportJob reportJob = reportJobManager.startReportJob(report, NLS.bind(Messages.getString("InternalReportService.8"), parameterName), getCurrentUserId()); //$NON-NLS-1$

                try {
                    values = new ParameterValues(getReportEngine(report).getParameterValuesWithFilter(report, parameterName, showArchived, filter, parameterValues,
                            reportJob), showArchived);
                    // A filtered result is neither cached nor read from the cache, because the cache
                    // key has only the report and parameter name. Storing a filtered list there would
                    // hand it to later unfiltered callers.
                    if (report.supportsDataCaching() && filter == null) {
                        cacheParameterValues(report, parameterName, values);
                    }
                } finally {
                    reportJobManager.finishJob(reportJob);
                }

            }
            // Copied before variables are added, so neither the cached bytes nor the engine's
            // object gain variable entries.
            IReportParameterValues dto = (IReportParameterValues)EcoreUtil.copy((EObject)values.dto);
            addVariablesToParameterDTO(projectArea, dto);

            return dto;

        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }

    }

    @Override
    public CustomParamsDTO getCustomParams(IReportDescriptor reportDescriptor, IReportQueryDescriptor queryDescriptor) throws TeamRepositoryException {
        // Custom parameter UI comes from the engine chosen by the report's design content key.
        IReportEngineService engine = getReportEngine(reportDescriptor);
        return engine.getCustomParameterUI(reportDescriptor, queryDescriptor);
    }

    @Override
    public ICoreDescriptorHandle[] saveFolderDescriptor(IFolderDescriptor descriptor) throws TeamRepositoryException {
        return internalSaveFolderDescriptor(descriptor, true, false, null, false);
    }

    /**
     * Sharing and process area are recorded before the parent changes, because
     * internalSaveFolderDescriptor uses the values from before the move to decide whether the
     * source side needs a permission check. A move to the root calls setup with null project area,
     * process area and owner and the requested sharing.
     */
    @Override
    public ICoreDescriptorHandle[] moveFolderDescriptor(IFolderDescriptor descriptor, IFolderDescriptorHandle target, boolean sharedIfNullFolder)
            throws TeamRepositoryException {
        boolean originalIsShared = descriptor.isShared();
        IProcessArea originalProcessArea = getProcessArea(descriptor);
        descriptor.setParent(target);
        if (target == null) {
            // Move to root. This can affect sharing settings
            descriptor.setup(null, null, null, sharedIfNullFolder);
        }
        return internalSaveFolderDescriptor(descriptor, true, true, originalProcessArea, originalIsShared);
    }

    @Override
    public IFolderDescriptorHandle saveQueryDescriptor(IReportQueryDescriptor descriptor, boolean sharedIfNullFolder) throws TeamRepositoryException {
        return internalSaveQueryDescriptor(descriptor, sharedIfNullFolder, true, true, false, null);
    }

    /**
     * The source folder is captured before setFolder, so it can be fetched for the shared-source
     * permission test.
     */
    @Override
    public IFolderDescriptorHandle moveQueryDescriptor(IReportQueryDescriptor descriptor, IFolderDescriptorHandle targetFolder, boolean sharedIfNullFolder)
            throws TeamRepositoryException {
        IFolderDescriptorHandle sourceFolder = descriptor.getFolder();
        descriptor.setFolder(targetFolder);
        return internalSaveQueryDescriptor(descriptor, sharedIfNullFolder, true, true, true, sourceFolder);
    }

    /**
     * The full save path: engine processing, permission check for non-admins in a process area,
     * and change events for shared reports.
     */
    @Override
    public void saveReportDescriptor(IReportDescriptor descriptor) throws TeamRepositoryException {
        internalSaveReportDescriptor(descriptor, true, true, true);
    }

    /**
     * A descriptor with a parent project area drops its contents and gets one null entry for each
     * content key of the parent report with the same id. getReportContents then falls through to
     * the parent for each of them. Otherwise the migration handler may refresh the contents, and
     * the report is saved only when the handler reports a change.
     */
    @Override
    public void resetReportDescriptor(IReportDescriptor descriptor) throws TeamRepositoryException {
        if (descriptor == null)
            throw new IllegalArgumentException("Descriptor must not be null");
        // Both saves below change this object, so a working copy is required.
        if (!descriptor.isWorkingCopy())
            throw new IllegalArgumentException("Report Descriptor must be a working copy");

        // Migrate the report from being team (per-project) relative.  (Or reset to template-version contents)
        if (descriptor.getParentProjectArea() != null) {
            IReportDescriptor parentDescriptor = getParentDescriptor(descriptor, (IProjectArea) getItemService().fetchItem(descriptor.getParentProjectArea(), null));

            descriptor.getContents().clear();
            for (String contentKey : parentDescriptor.getContents().keySet()) {
                descriptor.getContents().put(contentKey, null);
            }

            // Goes through the full save, so engine processing and permission checks run on the
            // reset contents.
            saveReportDescriptor(descriptor);
        } else if (ReportsMigrationHandler.updateReportContents(reportBundleRegistry, this, getContentService(), descriptor, false)) {
            // Update the contents
            saveReportDescriptor(descriptor);
        }

    }

    /**
     * Keeps at most one contributor default per project area. It deletes the first existing link
     * from the contributor whose target query belongs to a report in the same project area, then
     * saves a new link to queryHandle. No permission check runs here.
     */
    @Override
    public void setDefaultQueryDescriptor(IContributorHandle contributor, IReportQueryDescriptorHandle queryHandle) throws TeamRepositoryException {
        if (contributor == null)
            throw new IllegalArgumentException();
        if (queryHandle == null)
            throw new IllegalArgumentException();

        IRepositoryItemService itemService = getItemService();
        ILinkService linkService = getLinkService();
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
        IReference source = linkServiceLibrary.referenceFactory().createReferenceToItem(contributor);
        IReportQueryDescriptor queryDescriptor = (IReportQueryDescriptor)itemService.fetchItem(queryHandle, IRepositoryItemService.COMPLETE);
        IReportDescriptor reportDescriptor = (IReportDescriptor)itemService.fetchItem(queryDescriptor.getReport(), IRepositoryItemService.COMPLETE);
        IProjectAreaHandle projectAreaHandle = reportDescriptor.getProjectArea();
        Object[] links = linkService.findAuditableLinksByNamesBySource(new String[] { "com.ibm.team.reports.linktype.defaultReport" }, source); //$NON-NLS-1$
        for (int i = 0; i < links.length; i++) {
            // check whether the target report is in the same project area
            IReference ref = ((ILink)links[i]).getTargetRef();
            if (ref.isItemReference()) {
                IReportQueryDescriptorHandle candidateQueryHandle = (IReportQueryDescriptorHandle)((IItemReference)ref).getReferencedItem();
                IReportQueryDescriptor candidateQuery = (IReportQueryDescriptor)itemService.fetchItem(candidateQueryHandle, IRepositoryItemService.COMPLETE);
                IReportDescriptor candidateReport = (IReportDescriptor)itemService.fetchItem(candidateQuery.getReport(), IRepositoryItemService.COMPLETE);
                IProjectAreaHandle candidateProjectArea = candidateReport.getProjectArea();
                if (candidateProjectArea != null && candidateProjectArea.getItemId().equals(projectAreaHandle.getItemId())) {
                    linkService.deleteAuditableLink((ILink)links[i]); // only one could exist
                    break;
                }
            }
        }
        IReference target = linkServiceLibrary.referenceFactory().createReferenceToItem(queryHandle);
        ILink link = linkServiceLibrary.createLink("com.ibm.team.reports.linktype.defaultReport", source, target); //$NON-NLS-1$
        link.setContextId(IContext.PUBLIC);
        linkService.saveAuditableLinkInTxn(link);
    }

    /**
     * Permission-checked counterpart of quickSetDefaultTeamQueryDescriptor.
     */
    @Override
    public void setDefaultTeamQueryDescriptor(IProcessAreaHandle processArea, IReportQueryDescriptorHandle queryHandle) throws TeamRepositoryException {
        internalSetDefaultTeamQueryDescriptor(processArea, queryHandle, true);
    }

    /**
     * Permission-checked counterpart of quickSetDefaultReportDescriptor.
     */
    @Override
    public void setDefaultReportDescriptor(IProjectAreaHandle projectArea, IReportDescriptorHandle reportHandle) throws TeamRepositoryException {
        internalSetDefaultReportDescriptor(projectArea, reportHandle, true);
    }

    @Override
    public IReportEngineDescriptor getReportEngineDescriptor(IReportDescriptor descriptor) throws TeamRepositoryException {
        // Descriptor of the engine chosen by the report's design content key.
        return getReportEngine(descriptor).getReportEngineDescriptor();
    }

    /**
     * Returns report HTML from the first source that has it: the storage cache when caching
     * applies, a render just finished by a concurrent caller with the same key, or a new engine
     * render. The key covers the sorted parameters, showArchived, rcpCall, urlPrefix, the first
     * client locale and the caller's project areas. It also covers the caller's id when a
     * parameter value uses a contributor-dependent variable.
     */
    @Override
    public String getRenderedReport(IReportDescriptor reportDescriptor, Map<String, String> parameters, boolean showArchived, boolean getCached, boolean rcpCall, String urlPrefix, String serverURL, String requestId)
            throws TeamRepositoryException {
        String id = reportDescriptor.getId();
        // Every call counts as a display, cached or not.
        incrementCounter(id, "report display"); //$NON-NLS-1$
        String key = getKey(reportDescriptor, parameters, showArchived, rcpCall, urlPrefix);
        IInternalReportStorageService storageService = getStorageService();
        String html = null;

        // getCached lets a caller read the HTML cache even for a report that does not support data
        // caching. A fresh render is written to the cache in every case.
        if (getCached || reportDescriptor.supportsDataCaching()) {

            checkCaches();

            // Read failures are swallowed and the request falls through to rendering; closing the
            // ByteArrayOutputStream twice has no effect.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                if (storageService.fetchContent("com.ibm.team.reports.html.cache", key, null, bos)) { //$NON-NLS-1$
                    close(bos);
                    html = new String(bos.toByteArray(), "UTF-8"); //$NON-NLS-1$
                }
            } catch (Exception e) {
            } finally {
                close(bos);
            }
            if (html != null) {
                incrementCounter(id, "html cache hit"); //$NON-NLS-1$
                return html;
            }

            incrementCounter(id, "html cache miss"); //$NON-NLS-1$
        }

        ReportLock reportLock = null;

        // The lookup and insert happen under the service lock, so two callers with the same key
        // share one ReportLock. Rendering then runs under that ReportLock only, so different keys
        // render in parallel.
        synchronized (lock) {
            getLog().debug(NLS.bind("Checking for existing lock for report key {0}", truncate(key))); //$NON-NLS-1$
            reportLock = reportRenderingLocks.get(key);
            if (reportLock == null) {
                getLog().debug(NLS.bind("Creating new lock for report key {0}", truncate(key))); //$NON-NLS-1$
                reportLock = new ReportLock();
                reportRenderingLocks.put(key, reportLock);
            }
        }

        // A caller that waited here while another thread rendered finds the HTML in reportLock and
        // skips the engine.
        synchronized (reportLock) {
            try {

                html = reportLock.getReportHtml();

                if (html == null) {

                    // do the report invocation
                    logReportStart(id);
                    getLog().debug(NLS.bind("Report not found in temporary cache for key {0}", truncate(key))); //$NON-NLS-1$
                    long startTime = System.currentTimeMillis();

                    ReportJob reportJob = reportJobManager.startReportJob(reportDescriptor, Messages.getString("InternalReportService.7"), getCurrentUserId()); //$NON-NLS-1$

                    try {
                        html = getReportEngine(reportDescriptor).getRenderedReport(reportDescriptor, parameters, showArchived, rcpCall, urlPrefix, serverURL, requestId, reportJob);
                    } finally {
                        reportJobManager.finishJob(reportJob);
                    }
                    // Whole seconds, truncated: 2,999 ms counts as 2.
                    int duration = (int)((System.currentTimeMillis() - startTime) / 1000);
                    logReportEnd(id, duration);
                    storeRangeCounter(id, "report creation", duration); //$NON-NLS-1$

                    // Writing the cache is best-effort; a failure is ignored and the HTML is still
                    // returned.
                    ByteArrayInputStream bis = null;
                    try {
                        bis = new ByteArrayInputStream(html.getBytes("UTF-8")); //$NON-NLS-1$
                        storageService.putContent("com.ibm.team.reports.html.cache", key, null, bis); //$NON-NLS-1$
                    } catch (Exception e) {
                    } finally {
                        close(bis);
                    }

                    // Publishes the result to callers blocked on this lock for the same key.
                    reportLock.setReportHtml(html);

                    getLog().debug(NLS.bind("Rendered report for key {0}", truncate(key))); //$NON-NLS-1$

                } else {
                    getLog().debug(NLS.bind("Found report in temporary cache for key {0}", truncate(key))); //$NON-NLS-1$
                }

            } finally {
                // The map entry is removed after every call, rendered or not. The next caller with
                // this key therefore starts from the storage cache and a new lock; only callers
                // already waiting on this instance reuse its HTML.
                getLog().debug(NLS.bind("Removing lock for key {0}", truncate(key))); //$NON-NLS-1$
                synchronized (lock) {
                    reportRenderingLocks.remove(key);
                }
            }
        }

        return html;
    }

    /**
     * Renders a report file packaged in a bundle, using the engine chosen by the path's file
     * extension. There is no caching and no job registration. The id used for counters and logs is
     * the symbolic name followed directly by the path.
     */
    @Override
    public String getRenderedReportFromBundle(String bundleSymbolicName, String path, Map<String, String> parameters, boolean showArchived, String urlPrefix,
            String serverURL) throws TeamRepositoryException {
        String id = bundleSymbolicName + path;
        incrementCounter(id, "report display"); //$NON-NLS-1$
        logReportStart(id);
        long startTime = System.currentTimeMillis();
        // No-op monitor: it never reports cancellation or completion, so these renders cannot be
        // cancelled.
        final IReportJobProgressMonitor monitor = new IReportJobProgressMonitor() {

            @Override
            public void start() {
            }

            @Override
            public void finish() {
            }

            @Override
            public void setCancelHelper(ICancelHelper cancelHelper) {

            }

            @Override
            public boolean cancel(String message) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isFinished() {
                return false;
            }

            @Override
            public void assertNotCancelled() throws TeamRepositoryException {
            }

        };
        String html = reportEngineRegistry.getEngine(com.ibm.team.reports.service.internal.util.Util.extractFileExtension(path)).getRenderedReportFromBundle(bundleSymbolicName, path, parameters, showArchived, urlPrefix, serverURL, monitor);
        int duration = (int)((System.currentTimeMillis() - startTime) / 1000);
        logReportEnd(id, duration);
        storeRangeCounter(id, "report creation", duration); //$NON-NLS-1$
        return html;
    }

	/**
	 * Returns null for the warehouse null project area, for a value with no registered resolver,
	 * or when the resolver gives null. Otherwise it returns the resolver's list as an array. value
	 * is looked up exactly as given.
	 */
	public String[] resolveVariable(IProjectAreaHandle projectAreaHandle, int flags, String value) throws TeamRepositoryException {
		if (projectAreaHandle == null)
			throw new IllegalArgumentException();
		
		if (projectAreaHandle.sameItemId(NULL_PROJECT_AREA))
			return null;
		
		IRepositoryItemService itemService = getItemService();

		IProjectArea projectArea;
		// A handle that already carries full state is used as it is, which saves an item fetch.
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
			return values.toArray(new String[values.size()]);
		}
	}
	
	/**
	 * Finds team-area item ids by name. The query narrows by project-area names and by
	 * Util.lastSegments of the requested team names. Each hit's name is then computed again by
	 * getTeamAreaName, with 64 when any requested name contains '/' and 0 otherwise, and kept only
	 * if that name is in the request. Duplicate names collapse in the sets. With no team names the
	 * set is empty, no hit passes the final check, and the result is empty.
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
				if (name.indexOf('/') != -1) // if any contain a '/' it is hierarchical
					hierarchical = true;
			}
		
		List<UUID> itemIds = new ArrayList<UUID>(uniqueTeamAreaNames.size());
				
		BaseTeamAreaQueryModel.TeamAreaQueryModel model = BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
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
		
		query.filter(predicate);
	
		ResultIterator iterator = new ResultIterator(getPublicQueryService(), query, IServerQueryService.EMPTY_PARAMETERS);
		    
		try {
			while (iterator.hasNext()) {
			    IItemHandle item = iterator.next();
			    
			    if (item != null) {
					String name = com.ibm.team.reports.service.internal.util.Util.getTeamAreaName(getItemService(), (ITeamAreaHandle)item, hierarchical ? 64 : 0);
					
			    	if (uniqueTeamAreaNames.contains(name)) {
					    itemIds.add(item.getItemId());
			    	}
			    }
			}			   
		} finally {
			iterator.close();
		}

		return itemIds.toArray(new UUID[itemIds.size()]);
	}
	
	/**
	 * Compares item ids only. The returned folder is a new instance, since the system folder
	 * getters build one on each call.
	 */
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
	 * Built once: the temp.folder setting, or else java.io.tmpdir, or else /tmp, then a separator
	 * if missing, then "reports" followed by the repository root's UUID, made absolute. For
	 * example, a tmpdir of /var/tmp gives /var/tmp/reports plus the UUID. ensureDirectoryExists is
	 * called on every call, not just the first.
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
			
				// Either slash counts, so a path ending in a backslash is not given an extra
				// separator.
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
	
	/**
	 * A missing show.archived setting counts as false; the value is read once and kept until
	 * deactivate.
	 */
	public boolean showArchived() throws TeamRepositoryException {
		boolean archived;
		synchronized (lock) {
			if (showArchived == null) {
				showArchived = this.getBooleanConfigProperty("show.archived"); //$NON-NLS-1$
				if (showArchived == null)
					showArchived = Boolean.FALSE;
			}
			archived = showArchived.booleanValue();
		}
		return archived;
	}
	
	/**
	 * A setting of zero or less falls back to Constants: 0 gives Constants.MAXIMUM_RECORD_COUNT,
	 * while 5000 gives 5000.
	 */
	public int getMaximumRecordCount() throws TeamRepositoryException {
		int max;
		synchronized (lock) {
			if (maximumRecordCount == -1) {
				int count = getIntegerConfigProperty("maximum.record.count"); //$NON-NLS-1$
				maximumRecordCount = (count <= 0) ? Constants.MAXIMUM_RECORD_COUNT : count;
			}
			max = maximumRecordCount;
		}
		return max;
	}
	
	/**
	 * Same lazy read and fallback, using Constants.LARGE_RECORD_COUNT.
	 */
	public int getLargeRecordCount() throws TeamRepositoryException {
		int large;
		synchronized (lock) {
			if (largeRecordCount == -1) {
				int count = getIntegerConfigProperty("large.record.count"); //$NON-NLS-1$
				largeRecordCount = (count <= 0) ? Constants.LARGE_RECORD_COUNT : count;
			}
			large = largeRecordCount;
		}
		return large;
	}

	/**
	 * Same lazy read and fallback, using Constants.LONG_RUNNING_TIME.
	 */
	public int getLongRunningTime() throws TeamRepositoryException {
		int time;
		synchronized (lock) {
			if (longRunningTime == -1) {
				int count = getIntegerConfigProperty("long.running.time"); //$NON-NLS-1$
				longRunningTime = (count <= 0) ? Constants.LONG_RUNNING_TIME : count;
			}
			time = longRunningTime;
		}
		return time;
	}

	/**
	 * Same lazy read and fallback, using Constants.MAXIMUM_RUNNING_TIME.
	 */
	public int getMaximumRunningTime() throws TeamRepositoryException {
		int time;
		synchronized (lock) {
			if (maximumRunningTime == -1) {
				int count = getIntegerConfigProperty("maximum.running.time"); //$NON-NLS-1$
				maximumRunningTime = (count <= 0) ? Constants.MAXIMUM_RUNNING_TIME : count;
			}
			time = maximumRunningTime;
		}
		return time;
	}
	
	/**
	 * Names default to empty strings. A project area or report that cannot be found leaves them
	 * empty instead of failing, and the report name is looked up only when a project area is
	 * given. Passing full items instead of handles skips the fetches.
	 */
	public void logLargeRecordCountWarning(IProjectAreaHandle projectAreaHandle, IReportDescriptorHandle reportDescriptorHandle, String query, int recordCount)
			throws TeamRepositoryException {
		String projectAreaName = ""; //$NON-NLS-1$
		String reportName = ""; //$NON-NLS-1$
		
		if (projectAreaHandle != null) {
			try {
				IProjectArea area = (projectAreaHandle instanceof IProjectArea) ? (IProjectArea)projectAreaHandle
								            : (IProjectArea)getItemService().fetchItem(projectAreaHandle, new String [] { "name" } ); //$NON-NLS-1$
				if (area != null) {
					projectAreaName = area.getName();
				}
				
				if (reportDescriptorHandle != null) {
					IReportDescriptor descr = (reportDescriptorHandle instanceof IReportDescriptor) ? (IReportDescriptor)reportDescriptorHandle
							: (IReportDescriptor)getItemService().fetchItem(reportDescriptorHandle, IRepositoryItemService.COMPLETE);
					if (descr != null) {
						reportName = descr.getName();
					}
				}
			} catch (com.ibm.team.repository.common.ItemNotFoundException e) {
			}
		}
		String user = getCurrentContributorName();
		getLog().warn(NLS.bind(Messages.getString("InternalReportService.9"), new String [] { user, projectAreaName, reportName, //$NON-NLS-1$
				Integer.toString(recordCount), query } ));
	}

	/**
	 * Same lookups and empty-name defaults as the record-count warning, logged with the running
	 * time instead of the record count.
	 */
	public void logLongRunningTimeWarning(IProjectAreaHandle projectAreaHandle, IReportDescriptorHandle reportDescriptorHandle, String query, int runningTime)
			throws TeamRepositoryException {
		String projectAreaName = ""; //$NON-NLS-1$
		String reportName = ""; //$NON-NLS-1$
		
		if (projectAreaHandle != null) {
			try {
				IProjectArea area = (projectAreaHandle instanceof IProjectArea) ? (IProjectArea)projectAreaHandle
								            : (IProjectArea)getItemService().fetchItem(projectAreaHandle, new String [] { "name" } ); //$NON-NLS-1$
				if (area != null) {
					projectAreaName = area.getName();
				}
				
				if (reportDescriptorHandle != null) {
					IReportDescriptor descr = (reportDescriptorHandle instanceof IReportDescriptor) ? (IReportDescriptor)reportDescriptorHandle
							: (IReportDescriptor)getItemService().fetchItem(reportDescriptorHandle, IRepositoryItemService.COMPLETE);
					if (descr != null) {
						reportName = descr.getName();
					}
				}
			} catch (com.ibm.team.repository.common.ItemNotFoundException e) {
			}
		}
		String user = getCurrentContributorName();
		getLog().warn(NLS.bind(Messages.getString("InternalReportService.10"), new String [] { user, projectAreaName, reportName, //$NON-NLS-1$
				Integer.toString(runningTime), query } ));
	}
	
	/**
	 * True for the built-in admin contributor, or when the caller holds the admin group
	 * permission. Only PermissionDeniedException counts as false; other failures propagate.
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
	 * Picks the engine from the first content key that starts with the design prefix. The bare
	 * prefix means the default extension, the prefix plus ".xyz" means extension xyz, and any
	 * other suffix skips to later keys. Once a usable key is found, a missing engine stops the
	 * search and throws instead of trying more keys. Which key comes first depends on the contents
	 * map's order.
	 */
	public IReportEngineService getReportEngine(IReportDescriptor descriptor) throws TeamRepositoryException {
		
		for (String key : descriptor.getContents().keySet()) {
			if (key.startsWith("com.ibm.team.reports.design")) { //$NON-NLS-1$
				// replaceFirst reads the prefix as a regular expression, in which each '.' matches
				// any character; because the key already starts with the prefix, the match is at
				// index 0.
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
		
		// Extensions are matched exactly as registered, without a leading dot.
		IReportEngineService engine = reportEngineRegistry.getEngine(fileExtension);
		
		if (engine != null) {
			return engine;
		}

		throw new TeamRepositoryException(Messages.getString("InternalReportService.0") + " " + fileExtension); //$NON-NLS-1$
	}
	
	/**
	 * Keeps going after a failure so that each report is flushed; only the last
	 * TeamRepositoryException is rethrown, after the loop.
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

	/**
	 * Clears this report's parameter caches and then saves a working copy of the descriptor. A
	 * PermissionDeniedException on the save ends quietly. A StaleDataException refetches the item
	 * and retries, for i from 0 to 10, and the eleventh stale failure throws. Reports without data
	 * caching return at once.
	 */
	public void flushParameterValues(IReportDescriptor reportDescriptor) throws TeamRepositoryException {
		
		if (reportDescriptor == null)
			throw new IllegalArgumentException();
		
		if (!reportDescriptor.supportsDataCaching())
			return;
		
		flushCachedParameterValues(reportDescriptor);
		
		boolean done = false;
		for (int i = 0; !done; i++) {
			try {
				done = true;
				// After a retry this is a working copy of the item refetched below.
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
	 * Each value is replaced by its non-null resolutions, or kept as it is when no resolver
	 * handles it. For example, ["{X}", "abc"] with {X} resolving to ["1", null, "2"] gives ["1",
	 * "2", "abc"]. A resolver returning an empty list removes the value.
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

	/**
	 * ItemNotFoundException counts as absent, but a ReportDescriptorConflictException for several
	 * matches propagates. The project area is passed as its UUID string, which
	 * fetchReportDescriptor matches against the name or the item id.
	 */
	public boolean doesReportDescriptorExist(IProjectAreaHandle projectArea, String reportId) throws TeamRepositoryException {
		
		if (reportId == null)
			throw new IllegalArgumentException("Report id must not be null"); //$NON-NLS-1$
		
		if (projectArea == null)
			throw new IllegalArgumentException("Project area must not be null"); //$NON-NLS-1$
		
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
	 * The default extension comes first, then the others in map order. The default is listed even
	 * if no engine is registered for it, and each extension appears once.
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
	
	/**
	 * Data query returning the project-area ids of reports with this id that have no process area
	 * or an unarchived one. One handle is made per matching row, so a project area with several
	 * matching reports appears more than once. The handles carry no state id.
	 */
	public IProjectAreaHandle[] fetchContainingProjectAreas(String reportId) throws TeamRepositoryException {
		
		if (reportId == null) {
			throw new IllegalArgumentException("Report id must not be null"); //$NON-NLS-1$
		}
		
		IServerQueryService queryService = getPublicQueryService();
		
		IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel reportDescriptorQueryModel = IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(reportDescriptorQueryModel);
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

	/**
	 * Deletes depth-first in one transaction: the folder's queries, then each subfolder
	 * recursively, then the folder itself. The returned list follows that order. Queries go
	 * through deleteQueryDescriptor, which runs the permission check for each query.
	 */
	public List<ICoreDescriptorHandle> doDeleteFolderDescriptor(final IFolderDescriptorHandle descriptor) throws TeamRepositoryException {
		return runInTransaction(false, new ITransactionRunnable<List<ICoreDescriptorHandle>>() {
			public List<ICoreDescriptorHandle> run() throws TeamRepositoryException {
				List<ICoreDescriptorHandle> deleted = new ArrayList<ICoreDescriptorHandle>();
				IReportQueryDescriptor[] queries = fetchQueryDescriptors(null, null, null, null, descriptor, 0);
				for (IReportQueryDescriptor q : queries) {
					deleteQueryDescriptor(q);
					deleted.add((ICoreDescriptorHandle) q.getItemHandle());
				}

				IFolderDescriptor[] folders = fetchFolderDescriptors(null, null, null, descriptor, 0);
				for (IFolderDescriptor f : folders) {
					deleted.addAll(doDeleteFolderDescriptor(f));
				}

				getItemService().deleteItem(descriptor);
				deleted.add(descriptor);
				return deleted;
			}
		});
	}

	/**
	 * Removes every default link that targets this query, whether from contributors or teams,
	 * before deleting it, so no default points at a deleted query.
	 */
	public void doDeleteQueryDescriptor(IReportQueryDescriptorHandle descriptorHandle) throws TeamRepositoryException {
		ILinkService linkService = getLinkService();
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IReference target = linkServiceLibrary.referenceFactory().createReferenceToItem(descriptorHandle);
		Object[] links = linkService.findAuditableLinksByNamesByTarget(new String[] { "com.ibm.team.reports.linktype.defaultReport" }, target); //$NON-NLS-1$
		for (int i = 0; i < links.length; i++) {
			linkService.deleteAuditableLink((ILink) links[i]);
		}
		getItemService().deleteItem(descriptorHandle);
	}

	/**
	 * Deletes the report's queries first, each through the permission-checked
	 * deleteQueryDescriptor, then the report, all in one transaction.
	 */
	public List<ICoreDescriptorHandle> doDeleteReportDescriptor(final IReportDescriptorHandle descriptor) throws TeamRepositoryException {
		return runInTransaction(false, new ITransactionRunnable<List<ICoreDescriptorHandle>>() {
			public List<ICoreDescriptorHandle> run() throws TeamRepositoryException {
				List<ICoreDescriptorHandle> deleted = new ArrayList<ICoreDescriptorHandle>();
				IReportQueryDescriptor[] queries = fetchQueryDescriptors(null, null, null, descriptor, null, 0);
				for (IReportQueryDescriptor q : queries) {
					deleteQueryDescriptor(q);
					deleted.add((ICoreDescriptorHandle) q.getItemHandle());
				}
				getItemService().deleteItem(descriptor);
				deleted.add(descriptor);
				return deleted;
			}
		});
	}

	/**
	 * A new folder has no children, so it is saved alone. An existing folder is saved in a
	 * transaction after its sharing and process area are pushed to its direct subfolders, each
	 * saved through this method so the change carries further down. Its context id is pushed to
	 * its direct queries. Returns every saved handle, with the folder last.
	 */
	public List<ICoreDescriptorHandle> doSaveFolderDescriptor(final IFolderDescriptor descriptor) throws TeamRepositoryException {
		if (descriptor.isNewItem()) {
			getItemService().saveItemInTxn(descriptor);
			return Collections.singletonList((ICoreDescriptorHandle) descriptor.getItemHandle());
		} else {
			return runInTransaction(false, new ITransactionRunnable<List<ICoreDescriptorHandle>>() {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				public List<ICoreDescriptorHandle> run() throws TeamRepositoryException {
					List<ICoreDescriptorHandle> modified = new ArrayList<ICoreDescriptorHandle>();

					IFolderDescriptor[] folders = fetchFolderDescriptors(null, null, null, descriptor, 0);
					for (IFolderDescriptor f : folders) {
						f = (IFolderDescriptor) f.getWorkingCopy();
						boolean save = false;
						// Starts from the child's own value and takes the parent's value when they
						// differ. It is then set up on the child, and handed to setup below as well.
						boolean shared = f.isShared();
						if (f.isShared() != descriptor.isShared()) {
							shared = descriptor.isShared();
							f.setup(f.getProjectArea(), f.getProcessArea(), null, shared);
							save = true;
						}
						// Handles are compared first by reference and then by item id, so two
						// handle objects for the same process area do not cause a save.
						if (f.getProcessArea() != descriptor.getProcessArea()) {
							if (f.getProcessArea() == null || descriptor.getProcessArea() == null
									|| !f.getProcessArea().getItemId().equals(descriptor.getProcessArea().getItemId())) {
								f.setup(descriptor.getProjectArea(), descriptor.getProcessArea(), null, shared);
								save = true;
							}
						}
						if (save) {
							modified.addAll(doSaveFolderDescriptor(f));
						}
					}

					IReportQueryDescriptor[] queries = fetchQueryDescriptors(null, null, null, null, descriptor, 0);
					for (IReportQueryDescriptor q : queries) {
						q = (IReportQueryDescriptor) q.getWorkingCopy();
						boolean save = false;
						if (q.getContextId() != descriptor.getContextId()) {
							q.setContextId(descriptor.getContextId());
							save = true;
						}
						if (save) {
							doSaveQueryDescriptor(q);
							modified.add(q);
						}
					}

					// The parent is saved after its children, inside the same transaction.
					getItemService().saveItemInTxn(descriptor);
					modified.add((ICoreDescriptorHandle) descriptor.getItemHandle());
					return modified;
				}
			});
		}
	}

	public void doSaveQueryDescriptor(IReportQueryDescriptor descriptor) throws TeamRepositoryException {
		getItemService().saveItemInTxn(descriptor);
	}

	public void doSaveReportDescriptor(IReportDescriptor descriptor) throws TeamRepositoryException {
		getItemService().saveItemInTxn(descriptor);
	}

	/**
	 * Unlike the contributor version, this deletes every default link from the process area,
	 * whatever project its target is in. The team has exactly one default link afterwards.
	 */
	public void doSetDefaultTeamQueryDescriptor(IProcessAreaHandle processArea, IReportQueryDescriptorHandle queryHandle) throws TeamRepositoryException {
		ILinkService linkService = getLinkService();
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IReference source = linkServiceLibrary.referenceFactory().createReferenceToItem(processArea);
		Object[] links = linkService.findAuditableLinksByNamesBySource(new String[] { "com.ibm.team.reports.linktype.defaultReport" }, source); //$NON-NLS-1$
		for (int i = 0; i < links.length; i++) {
			linkService.deleteAuditableLink((ILink) links[i]);
		}
		IReference target = linkServiceLibrary.referenceFactory().createReferenceToItem(queryHandle);
		ILink link = linkServiceLibrary.createLink("com.ibm.team.reports.linktype.defaultReport", source, target); //$NON-NLS-1$
		link.setContextId(IContext.PUBLIC);
		linkService.saveAuditableLinkInTxn(link);
	}

	/**
	 * Deletes every default report link from the project area, then saves one link to
	 * reportHandle.
	 */
	public void doSetDefaultReportDescriptor(IProjectAreaHandle projectArea, IReportDescriptorHandle reportHandle) throws TeamRepositoryException {
		ILinkService linkService = getLinkService();
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IReference source = linkServiceLibrary.referenceFactory().createReferenceToItem(projectArea);
		Object[] links = linkService.findAuditableLinksByNamesBySource(new String[] { "com.ibm.team.reports.linktype.defaultChart" }, source); //$NON-NLS-1$
		for (int i = 0; i < links.length; i++) {
			linkService.deleteAuditableLink((ILink) links[i]);
		}
		IReference target = linkServiceLibrary.referenceFactory().createReferenceToItem(reportHandle);
		ILink link = linkServiceLibrary.createLink("com.ibm.team.reports.linktype.defaultChart", source, target); //$NON-NLS-1$
		link.setContextId(IContext.PUBLIC);
		linkService.saveAuditableLinkInTxn(link);
	}

	/**
	 * Builds a new synthetic folder on each call, with fixed item and state ids, a localized name
	 * and private sharing. It is never stored and is marked as not a working copy, so compare it
	 * by item id only.
	 */
	@Override
	public IFolderDescriptor getMyReportsFolder() {
		IFolderDescriptor folder = (IFolderDescriptor) IFolderDescriptor.ITEM_TYPE.createItem();
		((FolderDescriptor) folder).setItemId(UUID.valueOf("_hBQkcKKdEdyBG7zOU69OLg")); //$NON-NLS-1$
		((FolderDescriptor) folder).setStateId(UUID.valueOf("_Fao70KKfEdyOGZldkDqnqg")); //$NON-NLS-1$
		folder.setName(Messages.getString("ReportService.3")); //$NON-NLS-1$
		folder.setDescription(folder.getName());
		folder.setup(null, null, null, false);
		((Item) folder).setWorkingCopy(false);
		return folder;
	}

	/**
	 * Shared counterpart of getMyReportsFolder: same construction with its own fixed ids and
	 * shared set to true.
	 */
	@Override
	public IFolderDescriptor getSharedReportsFolder() {
		IFolderDescriptor folder = (IFolderDescriptor) IFolderDescriptor.ITEM_TYPE.createItem();
		((FolderDescriptor) folder).setItemId(UUID.valueOf("_rZGiAKKdEdyBG7zOU69OLg")); //$NON-NLS-1$
		((FolderDescriptor) folder).setStateId(UUID.valueOf("_MeSkwKKfEdyOGZldkDqnqg")); //$NON-NLS-1$
		folder.setName(Messages.getString("ReportService.7")); //$NON-NLS-1$
		folder.setDescription(folder.getName());
		folder.setup(null, null, null, true);
		((Item) folder).setWorkingCopy(false);
		return folder;
	}

	@Override
	public IInternalDataWarehouseService.ProviderType getProviderType() throws TeamRepositoryException {
		return getDataWarehouseService().getProviderType();
	}

	/**
	 * The temporary store is keyed by the same UUID string that saveTempReportQueryDescriptor
	 * uses.
	 */
	@Override
	public IReportQueryDescriptor fetchQueryDescriptor(String queryUUID) throws TeamRepositoryException {
		// temporary queries are looked up before stored ones
		IReportQueryDescriptor descriptor = fetchTempReportQueryDescriptor(queryUUID);
		if (descriptor == null) {
			descriptor = (IReportQueryDescriptor) getItemService().fetchItem(IReportQueryDescriptor.ITEM_TYPE.createItemHandle(UUID.valueOf(queryUUID), null),
					IRepositoryItemService.COMPLETE);
		}
		return descriptor;
	}

	/**
	 * Walks every report outside archived process areas, refreshes its contents through the
	 * migration handler (last argument true) and quick-saves those the handler reports as changed.
	 * Any failure on one report skips that report so the rest still run.
	 */
	@Override
	public void resetAllReports() throws TeamRepositoryException {
		IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel reportModel = IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(reportModel);
		IPredicate predicate = reportModel.processArea()._isNull()._or(reportModel.processArea().archived()._isFalse());
		query.filter(predicate);
		ResultIterator reportIterator = new ResultIterator(this.getPublicQueryService(), query, IServerQueryService.EMPTY_PARAMETERS);
		try {
			while (reportIterator.hasNext()) {
				IReportDescriptorHandle handle = (IReportDescriptorHandle) reportIterator.next();
				try {
					IItem item = getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
					if (item instanceof IReportDescriptor) {
						IReportDescriptor report = (IReportDescriptor) item.getWorkingCopy();
						if (ReportsMigrationHandler.updateReportContents(reportBundleRegistry, this, getContentService(), report, true)) {
							quickSaveReportDescriptor(report);
						}
					}
				} catch (Exception e) {
					continue;
				}
			}
		} finally {
			reportIterator.close();
		}
	}

	/**
	 * Stores a Java-serialized ReportQuery wrapper under the query's item-id string in the
	 * temporary query store. The object stream is closed before the bytes are taken, so its
	 * buffered data is flushed into bos.
	 */
	@Override
	public void saveTempReportQueryDescriptor(IReportQueryDescriptor descriptor) throws TeamRepositoryException {
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		ByteArrayInputStream bis = null;
		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(new ReportRestService.ReportQuery(descriptor));
			close(oos);
			close(bos);
			bis = new ByteArrayInputStream(bos.toByteArray());
			getStorageService().putContent("com.ibm.team.reports.temp.query.cache", descriptor.getItemId().getUuidValue(), null, bis); //$NON-NLS-1$
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			close(bis);
			close(oos);
			close(bos);
		}
	}

	@Override
	public void deleteTempReportQueryDescriptor(IReportQueryDescriptor descriptor) throws TeamRepositoryException {
		// Removes the entry written by saveTempReportQueryDescriptor, keyed by the item-id string.
		getStorageService().deleteContent("com.ibm.team.reports.temp.query.cache", descriptor.getItemId().getUuidValue(), null, null); //$NON-NLS-1$
	}

	/**
	 * A report counts as bundled when its id, or failing that its name, is in the bundle registry.
	 */
	@Override
	public boolean isFromBundle(IReportDescriptor reportDescriptor) {
		String id = reportDescriptor.getId();
		String name = reportDescriptor.getName();
		IReportBundleRegistry.ReportInfo reportInfo = this.reportBundleRegistry.getIdToInfoMap().get(id);
		if (reportInfo == null) {
			reportInfo = this.reportBundleRegistry.getNameToInfoMap().get(name);
		}
		if (reportInfo != null) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the design content by walking up parent-project reports. When none of them has
	 * content, it falls back to the bundle file registered for the report's id or name. For a
	 * local warehouse provider, a "/local" variant of the path is preferred when the bundle
	 * contains it, so "/a/b" becomes "/local/a/b".
	 */
	@Override
	public InputStream openReportDesign(IReportDescriptor reportDescriptor) throws TeamRepositoryException {
		try {
			ReportContentResolver resolver = new ReportContentResolver() {
				public IContent getContent(IReportDescriptor descriptor) {
					return descriptor.getDesignContent();
				}
			};
			// A new visited set per call keeps loop detection scoped to this one lookup.
			IContent content = getReportContents(reportDescriptor, new HashSet<UUID>(), resolver);
			if (content == null) {
				String id = reportDescriptor.getId();
				String name = reportDescriptor.getName();
				IReportBundleRegistry.ReportInfo reportInfo = reportBundleRegistry.getIdToInfoMap().get(id);
				if (reportInfo == null) {
					reportInfo = reportBundleRegistry.getNameToInfoMap().get(name);
				}
				if (reportInfo == null) {
					throw new TeamRepositoryException(Messages.getString("Util.1")); //$NON-NLS-1$
				}
				String path;
				if (getProviderType().equals(IInternalDataWarehouseService.ProviderType.local)) {
					String localPath = "/local" + reportInfo.path; //$NON-NLS-1$
					path = (findFile(reportInfo.bundle, localPath) == null) ? reportInfo.path : localPath;
				} else {
					path = reportInfo.path;
				}
				return openReportResourceFromBundle(reportInfo.bundle, path);
			} else {
				return getContentService().get(content.getContentId().getUuidValue()).getInputStream();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Same resolution as openReportDesign, but for the content stored under path, and with no
	 * local-provider variant for the bundle fallback.
	 */
	@Override
	public InputStream openReportResource(IReportDescriptor reportDescriptor, final String path) throws TeamRepositoryException {
		try {
			ReportContentResolver resolver = new ReportContentResolver() {
				public IContent getContent(IReportDescriptor descriptor) {
					return descriptor.getContents().get(path);
				}
			};
			IContent content = getReportContents(reportDescriptor, new HashSet<UUID>(), resolver);
			if (content == null) {
				String id = reportDescriptor.getId();
				String name = reportDescriptor.getName();
				IReportBundleRegistry.ReportInfo reportInfo = reportBundleRegistry.getIdToInfoMap().get(id);
				if (reportInfo == null) {
					reportInfo = reportBundleRegistry.getNameToInfoMap().get(name);
				}
				if (reportInfo == null) {
					throw new TeamRepositoryException(Messages.getString("Util.1")); //$NON-NLS-1$
				}
				return openReportResourceFromBundle(reportInfo.bundle, path);
			} else {
				return getContentService().get(content.getContentId().getUuidValue()).getInputStream();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	@Override
	public InputStream openReportResourceFromBundle(String bundleSymbolicName, String path) throws TeamRepositoryException {
		try {
			// findFile removes a single leading slash before the lookup.
			URL url = findFile(bundleSymbolicName, path);
			if (url == null) {
				throw new TeamRepositoryException(Messages.getString("Util.1")); //$NON-NLS-1$
			} else {
				return url.openStream();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	@Override
	public boolean cancelReportRendering(String jobUUID) throws TeamRepositoryException {
		return reportJobManager.cancelJob(jobUUID);
	}

	@Override
	public ReportJob[] getRunningReportJobs(String projectAreaUUID, String userId) {
		// The manager takes the user id first and the project area second.
		return reportJobManager.getRunningJobs(userId, projectAreaUUID);
	}

	@Override
	public ReportJob startReportJob(IReportDescriptor descriptor, String taskName, String requestingUserId) {
		// The caller must end the job with finishReportJob, in a finally block, or it stays in the
		// running list.
		return reportJobManager.startReportJob(descriptor, taskName, requestingUserId);
	}

	@Override
	public void finishReportJob(ReportJob job) {
		reportJobManager.finishJob(job);
	}

	@Override
	public IInternalReportStorageService getStorageService() {
		return (IInternalReportStorageService) getService(IInternalReportStorageService.class);
	}

	/**
	 * The registries start before the snapshot listener is registered, so event handling, which
	 * calls getReportEngine, can find engines.
	 */
	protected void activate() {
		
		super.activate();
		
		reportEngineRegistry.start();
		variableResolverRegistry.start();
		reportBundleRegistry = IReportBundleRegistry.FACTORY.createInstance();
		getDataWarehouseService().appendSnapshotListener(listener);
		
	}
	
	/**
	 * The listener is removed first, so no event is handled once the bundle registry has been
	 * disposed and nulled.
	 */
	protected void deactivate() {
		
		getDataWarehouseService().removeSnapshotListener(listener);
		reportBundleRegistry.dispose();
		reportBundleRegistry = null;
		variableResolverRegistry.stop();
		reportEngineRegistry.stop();
		synchronized (lock) {
			if (localizationTracker != null) {
				localizationTracker.close();
				localizationTracker = null;
			}
		}
		tempFolder = null;
		showArchived = null;
		maximumRecordCount = -1;
		largeRecordCount = -1;
		longRunningTime = -1;
		
		super.deactivate();
		
	}
	
	/**
	 * Uses the private query service and queryItemsPermissionsUnAware, so a parent report the
	 * caller cannot read is still found.
	 */
	private IReportDescriptor fetchReportDescriptorPermissionUnaware(String projectAreaId, String reportId) throws TeamRepositoryException {
		
		if (reportId == null)
			throw new IllegalArgumentException("Report id must not be null");
		
		IServerQueryService queryService = getPrivateQueryService();
		return fetchReportDescriptor(projectAreaId, reportId, queryService, true);
		
	}
	
	/**
	 * Matches a report by id, or by item id when reportId parses as a UUID, limited to reports
	 * with no process area or an unarchived one. When projectAreaId is given, it must equal the
	 * project area's name, or its item id when it parses as a UUID. Exactly one match is returned.
	 */
	private IReportDescriptor fetchReportDescriptor(String projectAreaId, String reportId, IServerQueryService queryService, boolean permissionUnaware) throws TeamRepositoryException, ReportDescriptorConflictException, ItemNotFoundException {
		
		IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel reportModel = IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel.ROOT;
		
		IItemQuery query = IItemQuery.FACTORY.newInstance(reportModel);
		
		List queryArgs = new ArrayList();
		queryArgs.add(reportId);
		IPredicate predicate = reportModel.id()._eq(query.newStringArg())._and(reportModel.processArea()._isNull()._or(reportModel.processArea().archived()._isFalse()));
		try {
			// A reportId that is not a UUID string makes UUID.valueOf throw; the exception is
			// swallowed and only the id comparison applies.
			UUID itemId = UUID.valueOf(reportId);
			queryArgs.add(itemId);
			predicate = predicate._or(reportModel.itemId()._eq(query.newUUIDArg()));
		} catch (Exception e) {
		}
		if (projectAreaId != null) {
			// The string argument is added before the UUID argument, matching the order in which
			// their placeholders are created.
			queryArgs.add(projectAreaId);
			IPredicate p = reportModel.projectArea().name()._eq(query.newStringArg());
			try {
				UUID itemId = UUID.valueOf(projectAreaId);
				queryArgs.add(itemId);
				p = p._or(reportModel.projectArea().itemId()._eq(query.newUUIDArg()));
			} catch (Exception e) {
			}
			predicate = predicate._and(p);
		}
		query.filter(predicate);

		ResultIterator reportIterator = null;
		if (permissionUnaware) {
			reportIterator = new ResultIterator(queryService, query, queryArgs.toArray(new Object[queryArgs.size()])) {
				@Override
				protected IItemQueryResult runQuery(IServerQueryService queryService, IItemQuery itemQuery, Object[] parameters) throws TeamRepositoryException {
					return queryService.queryItemsPermissionsUnAware(itemQuery, parameters);
				}
			};
		} else {
			reportIterator = new ResultIterator(queryService, query, queryArgs.toArray(new Object[queryArgs.size()]));
		}

		IReportDescriptor reportDescriptor = null;
		
		try {
			
			// The iterator is read at most twice: the first hit is fetched, and a second hit
			// raises the conflict.
			if (!reportIterator.hasNext())
				throw new ItemNotFoundException("Report descriptor not found for: " + reportId);
			
			reportDescriptor = (IReportDescriptor)getItemService().fetchItem(reportIterator.next(), IRepositoryItemService.COMPLETE);
			if (reportIterator.hasNext())
				throw new ReportDescriptorConflictException(reportId, true);
			
		} finally {
			
			reportIterator.close();
			
		}
		
		return reportDescriptor;
		
	}
	
	/**
	 * Chooses which content a lookup wants from a descriptor, so getReportContents can walk parent
	 * reports for design content and for named content alike.
	 */
	private interface ReportContentResolver {
		
		public IContent getContent(IReportDescriptor reportDescriptor);
		
	}
	
	/**
	 * Follows the parent-project chain until a descriptor yields content; a descriptor without a
	 * parent project ends the walk with its content, which may be null. visited holds the parent
	 * ids seen so far. Suppose A's parent is B and B's parent is A: B and then A are added, and
	 * meeting B again throws instead of recursing forever.
	 */
	private IContent getReportContents(IReportDescriptor reportDescriptor, Set<UUID> visited, ReportContentResolver resolver) throws TeamRepositoryException {
		
		IContent content = resolver.getContent(reportDescriptor);
		if (content == null && reportDescriptor.getParentProjectArea() != null) {
			
			IReportDescriptor parentDescriptor = getParentDescriptor(reportDescriptor, (IProjectArea)(getItemService().fetchItem(reportDescriptor.getParentProjectArea(), null)));
			if (parentDescriptor != null) {
				
				// detect loops
				if (visited.contains(parentDescriptor.getItemId())) {
					throw new TeamRepositoryException(Messages.getString("InternalReportService.5"));
				} else {
					visited.add(parentDescriptor.getItemId());
				}
				
				return getReportContents(parentDescriptor, visited, resolver);				
			}
			
		}
		
		return content;
		
	}
	
	/**
	 * Finds the report with the same id in the parent project area, ignoring the caller's read
	 * permissions. A missing report becomes a TeamRepositoryException naming the id and the parent
	 * project; a conflict propagates unchanged.
	 */
	private IReportDescriptor getParentDescriptor(IReportDescriptor descriptor, IProjectArea parentProjectArea) throws TeamRepositoryException {
		
		String id = descriptor.getId();
		String projectAreaId = parentProjectArea.getItemId().getUuidValue();
		
		IReportDescriptor parentDescriptor = null;
		try {
			parentDescriptor = fetchReportDescriptorPermissionUnaware(projectAreaId, id);
		} catch (ItemNotFoundException e) {
			throw new TeamRepositoryException(NLS.bind(Messages.getString("InternalReportService.4"), id, parentProjectArea.getName()));
		}
		if (parentDescriptor == null)
			throw new TeamRepositoryException(NLS.bind(Messages.getString("InternalReportService.4"), id, parentProjectArea.getName()));
		return parentDescriptor;
		
	}
	
	/**
	 * The tracker is opened once, under lock, from the bundle Activator's context. While that
	 * context is null no tracker is made and null is returned, so a later call tries again. The
	 * localization lookup itself runs outside the lock.
	 */
	private ResourceBundle getLocalization(Bundle bundle, String locale) {
		
		BundleLocalization localization = null;
		
		synchronized (lock) {
			
			if (localizationTracker == null) {
			
				BundleContext context = Activator.getContext();
				if (context != null) {
					
					localizationTracker = new ServiceTracker(context, BundleLocalization.class.getName(), null);
					localizationTracker.open();
					
				}
				
			}
			
			if (localizationTracker != null) {
				
				localization = (BundleLocalization)localizationTracker.getService();
				
			}
			
		}
		
		if (localization != null) {
			
			return localization.getLocalization(bundle, locale);
			
		}
		
		return null;
		
	}
	
	// fetch a temporary report query from the cache
	private IReportQueryDescriptor fetchTempReportQueryDescriptor(String queryUUID) throws TeamRepositoryException {
		
		ByteArrayOutputStream bos = null;
		ObjectInputStream ois = null;
		ByteArrayInputStream bis = null;
		
		try {
		
			bos = new ByteArrayOutputStream();		
			// A missing key returns null, which sends fetchQueryDescriptor to the repository; an
			// entry that is present but cannot be read throws instead.
			if (!getStorageService().fetchContent("com.ibm.team.reports.temp.query.cache", queryUUID, null, bos))
				return null;
			close(bos);

			bis = new ByteArrayInputStream(bos.toByteArray());
			ois = new ObjectInputStream(bis);
			
			ReportRestService.ReportQuery query = (ReportRestService.ReportQuery)ois.readObject();
			
			close(ois);
			close(bis);
			
			return query.getDescriptor();
			
		} catch (IOException e) {
			
			throw new TeamRepositoryException(e);
			
		} catch (ClassNotFoundException e) {
			
			throw new TeamRepositoryException(e);
			
		} finally {
			
			close(ois);
			close(bis);
			close(bos);
			
		}
		
	}
	
	/**
	 * Debug log line naming the current contributor and the report id.
	 */
	private void logReportStart(String id) throws TeamRepositoryException {
		
		String userName = getCurrentContributorName();
		getLog().debug(NLS.bind(Messages.getString("InternalReportService.2"), userName, id)); //$NON-NLS-1$
	}
	
	private void logReportEnd(String id, int duration) throws TeamRepositoryException {
		
		String userName = getCurrentContributorName();
		getLog().debug(NLS.bind(Messages.getString("InternalReportService.3"), new Object[] { userName, id, duration })); //$NON-NLS-1$
		
	}
	
	/**
	 * @return The display name of the current contributor.
	 * @throws TeamRepositoryException 
	 */
	private String getCurrentContributorName() throws TeamRepositoryException {
		
		// Empty string when no contributor is authenticated or the fetch returns null.
		IContributorHandle c = getAuthenticatedContributor();
		if (c != null) {
			IContributor contributor = (IContributor)getItemService().fetchItem(c, new String[] { IContributor.NAME_PROPERTY });
			if (contributor != null) {
				return contributor.getName();
			}
		}
		
		return ""; //$NON-NLS-1$
		
	}
	
	/**
	 * @return The login of the current contributor.
	 * @throws TeamRepositoryException 
	 */
	private String getCurrentUserId() throws TeamRepositoryException {
		
		// Fetches only the user id property; the value is used as the owner of report jobs and
		// compared in cancelJob.
		IContributorHandle contributorHandle = getAuthenticatedContributor();
		IContributor contributor = (IContributor)getItemService().fetchItem(contributorHandle, new String[] { IContributor.USERID_PROPERTY });
		return contributor.getUserId();
		
	}

	/**
	 * Asks the counter service for a scalar counter keyed by the reporting group, the event name
	 * and the report id, then adds 1.
	 */
	private void incrementCounter(String report, String name) {
		
		ICounterService counterService = getCounterService();
		IScalarCounter counter = counterService.createScalarCounter("reporting", name, report);
		counterService.incrementCounter(counter, 1);
		
	}
	
	/**
	 * Records one duration sample, in seconds, in a range counter keyed like the scalar ones.
	 */
	private void storeRangeCounter(String report, String name, long duration) {
		
		ICounterService counterService = getCounterService();
		IIntegralRangeCounter counter = counterService.createIntegralRangeCounter("reporting", name, report);
		counterService.updateIntegralRangeCounter(counter, duration);
		
	}
	
	/**
	 * Compares the provider type, the reporting data source and, for a remote provider only, the
	 * end time of the first entry of fetchEtlJobHistory with the values seen last. Any difference
	 * clears all HTML and parameter caches. The state is updated under lock, while the service
	 * calls and deletions run outside it. For a local provider the update time stays -1, so only a
	 * provider or data-source change clears.
	 */
	private void checkCaches() throws TeamRepositoryException {
		
		IInternalDataWarehouseService dataWarehouseService = getDataWarehouseService();
		IInternalDataWarehouseService.ProviderType newProviderType = dataWarehouseService.getProviderType();
		IInternalDataWarehouseService.DataSource newDataSource = dataWarehouseService.getReportingDataSource();
		long newUpdateTime = -1;
		if (dataWarehouseService.getProviderType().equals(IInternalDataWarehouseService.ProviderType.remote)) {
			
			EtlJobDTO[] info = dataWarehouseService.fetchEtlJobHistory(null, 1, false);
			// With no history, newUpdateTime stays -1.
			if (info != null && info.length > 0) {
				
				newUpdateTime = info[0].getEndTime();
				
			}
			
		}
		
		IInternalReportStorageService storageService = getStorageService();
		
		boolean clearCaches = false;
		
		synchronized(lock) {
			
			if (!newProviderType.equals(providerType)) {
				
				clearCaches = true;
				providerType = newProviderType;
				
			}
			if (!newDataSource.equals(dataSource)) {
				
				clearCaches = true;
				dataSource = newDataSource;
				
			}
			if (newUpdateTime != updateTime) {
				
				clearCaches = true;
				updateTime = newUpdateTime;
				
			}
			
		}
		
		// flush cached data because the warehouse provider, data source or update time has changed
		if (clearCaches) {
			
			storageService.deleteContent("com.ibm.team.reports.html.cache", null, null, null);
			storageService.deleteContent("com.ibm.team.reports.parameter.group.cache", null, null, null);
			storageService.deleteContent("com.ibm.team.reports.parameter.cache", null, null, null);
			
		}
		
	}

	/**
	 * Every HTML key starts with the report's item id, since getKey puts it in front of the hash.
	 * A prefix match therefore removes all cached renders of this report, whatever their
	 * parameters.
	 */
	private void flushCachedHTML(IReportDescriptor descriptor) throws TeamRepositoryException {
		
		String id = descriptor.getItemId().getUuidValue();
		IInternalReportStorageService storageService = getStorageService();
		
		String[] keys = storageService.fetchKeys("com.ibm.team.reports.html.cache");
		for (String key : keys) {
			
			if (key.startsWith(id))
				storageService.deleteContent("com.ibm.team.reports.html.cache", key, null, null);
			
		}
		
	}
	
	/**
	 * Same prefix rule for the group and single-parameter caches; the two stores are separate, so
	 * a group and a parameter with one name never collide.
	 */
	private void flushCachedParameterValues(IReportDescriptor reportDescriptor) throws TeamRepositoryException {
		
		String id = reportDescriptor.getItemId().getUuidValue();
		IInternalReportStorageService storageService = getStorageService();
		
		String[] parameterGroupKeys = storageService.fetchKeys("com.ibm.team.reports.parameter.group.cache");
		for (String key : parameterGroupKeys) {
			
			if (key.startsWith(id))
				storageService.deleteContent("com.ibm.team.reports.parameter.group.cache", key, null, null);
			
		}
		
		String[] parameterKeys = storageService.fetchKeys("com.ibm.team.reports.parameter.cache");
		for (String key : parameterKeys) {
			
			if (key.startsWith(id))
				storageService.deleteContent("com.ibm.team.reports.parameter.cache", key, null, null);
			
		}

	}
	
	/**
	 * Selects reports that have no data sets and no process area or an unarchived one, through the
	 * private query service, and processes each of them. The items are fetched only after the
	 * iterator is closed, and null entries are skipped.
	 */
	private void processAllReportDescriptors() throws TeamRepositoryException {
		
		IServerQueryService queryService = getPrivateQueryService();
		IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel reportModel = IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(reportModel);
		List queryArgs = new ArrayList();
		IPredicate predicate = reportModel.dataSets()._isEmpty()._and(reportModel.processArea()._isNull()._or(reportModel.processArea().archived()._isFalse()));
		query.filter(predicate);
	
		ResultIterator reportIterator = new ResultIterator(queryService, query, queryArgs.toArray(new Object[queryArgs.size()]));
		
		List handles = new ArrayList();
		try {
			
			while (reportIterator.hasNext()) {
				
				handles.add(reportIterator.next());
				
			}
			
		} finally {
			
			reportIterator.close();
			
		}
		
		for (IItem item : fetchItems((IItemHandle[])handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE)) {
			
			if (item != null)
				processReportDescriptor((IReportDescriptor)item);	
			
		}
		
	}
	
	/**
	 * Runs the engine's DEFAULT processing on a working copy and saves it only if processing did
	 * not throw. Any exception, a missing engine included, leaves the stored descriptor unchanged;
	 * failures of the save itself propagate.
	 */
	private void processReportDescriptor(IReportDescriptor descriptor) throws TeamRepositoryException {
		
		if (descriptor == null)
			throw new IllegalArgumentException("Descriptor must not be null");
		
		descriptor = (IReportDescriptor)descriptor.getWorkingCopy();
		
		boolean success = true;
		
		try {
			
			getReportEngine(descriptor).processReportDescriptor(descriptor, IReportEngineService.DEFAULT);
			
		} catch (Exception e) {
			
			success = false;
			
		}
		
		if (success)
			doSaveReportDescriptor(descriptor);
		
	}
	
	/**
	 * Builds the item id followed by the hash of "id,name,showArchived=b", the first client
	 * locale's display name and the sorted ids of the caller's project areas. For example, report
	 * id R and parameter "owner" give R plus the hash of "R,owner,showArchived=false" and those
	 * suffixes. The plain id in front is what the flushCached methods match by prefix.
	 */
	private String getKey(IReportDescriptor reportDescriptor, String parameterName, boolean showArchived) throws TeamRepositoryException {
		
		String itemId = reportDescriptor.getItemId().getUuidValue();
		StringBuffer buffer = new StringBuffer(itemId);
		buffer.append(',');
		buffer.append(parameterName);
		buffer.append(",showArchived=" + showArchived);
		appendLocale(buffer);
		appendContexts(buffer);
		
		return itemId + Util.getHash(buffer.toString());
		
	}
	
	/**
	 * Parameters are sorted by name, so map order does not change the key, and null values count
	 * as empty strings. The contributor id is added only when some value contains a
	 * contributor-dependent variable, so other renders are shared across users. For example, {b=2,
	 * a=1} adds "?a=1,b=2," and then the flags.
	 */
	private String getKey(IReportDescriptor reportDescriptor, Map<String, String> parameters, boolean showArchived, boolean rcpCall, String urlPrefix) throws TeamRepositoryException {
		
		String itemId = reportDescriptor.getItemId().getUuidValue();
		StringBuffer buffer = new StringBuffer(itemId);
		List<String> parameterNames = new ArrayList<String>(parameters.keySet());
		Collections.sort(parameterNames);
		
		boolean hasVariables = false;
		buffer.append('?');
		for (String parameterName : parameterNames) {
			
			String parameterValue = parameters.get(parameterName);
			if (parameterName == null)
				parameterName = "";
			if (parameterValue == null)
				parameterValue = "";
			buffer.append(parameterName);
			buffer.append('=');
			buffer.append(parameterValue);
			buffer.append(',');
			
			// The check stops once any value is found to use such a variable.
			if (!hasVariables) {
			
				for (String v : ParameterVariables.CONTRIBUTOR_DEPENDENT_VARIABLES) {
					
					if (parameterValue.contains(v)) {
						
						hasVariables = true;
						break;
						
					}
					
				}
				
			}
			
		}
		buffer.append("showArchived=" + showArchived);
		buffer.append("rcpCall=" + rcpCall);
		buffer.append(",urlPrefix=" + urlPrefix);
		IContributorHandle contributor = getAuthenticatedContributor();
		if (hasVariables && contributor != null) {
		
			buffer.append(",contributor=" + getAuthenticatedContributor().getItemId().getUuidValue());
			
		}
		appendLocale(buffer);
		appendContexts(buffer);
		
		return itemId + Util.getHash(buffer.toString());
		
	}
	
	/**
	 * Only the first client locale counts, by its display name in the server's default locale.
	 * With no locale, or an empty display name, nothing is added, so such requests share a key.
	 */
	private void appendLocale(StringBuffer buffer) {
		
		Enumeration<Locale> locales = getClientLocales();
		if (locales.hasMoreElements()) {
			
			Locale locale = locales.nextElement();
			if (locale != null) {
				
				String displayName = locale.getDisplayName();
				if (displayName != null && displayName.length() > 0) {
					buffer.append(',');
					buffer.append(displayName);
				}
				
			}
			
		}
		
	}
    
	/**
	 * Serializable wrapper stored in the parameter-group cache. The custom writeObject and
	 * readObject write the group name, then the parameter tree through the static write and read
	 * helpers, then showArchived. The EMF DTO itself is never Java-serialized, since
	 * defaultWriteObject is not called.
	 */
	public static class ParameterGroupValues implements Serializable {
		private static final long serialVersionUID = -6046101620143596447L;

		public IReportParameterGroupValues dto = null;
		
		public boolean showArchived = false;
		
		public ParameterGroupValues() {
		}
		
		public ParameterGroupValues(IReportParameterGroupValues dto, boolean showArchived) {
			this.dto = dto;
			this.showArchived = showArchived;
		}

		/**
		 * Must read in exactly the order writeObject writes: UTF group name, parameter list,
		 * boolean.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			dto = DtoFactory.eINSTANCE.createReportParameterGroupValuesDTO();
			dto.setGroupName(in.readUTF());
			read(in, dto.getParameters());
			showArchived = in.readBoolean();
		}
		
		/**
		 * Nothing is written for a null dto.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			if(dto == null) {
				return;
			}
			out.writeUTF(dto.getGroupName());
			write(out, dto.getParameters());
			out.writeBoolean(showArchived);
		}
	}
	
	/**
	 * Wrapper for one parameter tree in the parameter cache, written through the same helpers and
	 * followed by showArchived.
	 */
	public static class ParameterValues implements Serializable {
		private static final long serialVersionUID = -7373285928573091401L;

		public IReportParameterValues dto = null;
		
		public boolean showArchived = false;
		
		public ParameterValues() {
		}
		
		public ParameterValues(IReportParameterValues dto, boolean showArchived) {
			this.dto = dto;
			this.showArchived = showArchived;
		}

		/**
		 * Mirrors writeObject: one parameter tree, then the boolean.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			dto = DtoFactory.eINSTANCE.createReportParameterValuesDTO();
			read(in, dto);
			showArchived = in.readBoolean();
		}
		
		private void writeObject(ObjectOutputStream out) throws IOException {
			if(dto == null) {
				return;
			}
			write(out, dto);
			out.writeBoolean(showArchived);
		}
	}
	
    /**
     * Appends the sorted item ids of the caller's project areas. Users with different membership
     * get different keys, and the order the query returns does not matter.
     */
    private void appendContexts(StringBuffer buffer) throws TeamRepositoryException {
        List<IProjectAreaHandle> projectAreas = com.ibm.team.reports.service.internal.util.Util.getMyProjectAreas(getPublicQueryService());
        List<String> sortedProjectAreas = new ArrayList<String>(projectAreas.size());
        for(IProjectAreaHandle projectArea: projectAreas) {
            sortedProjectAreas.add(projectArea.getItemId().getUuidValue());
        }
        Collections.sort(sortedProjectAreas);
        for(String projectAreaId: sortedProjectAreas) {
            buffer.append(',');
            buffer.append(projectAreaId);
        }
    }

	/**
	 * Adds a variable entry, such as {Current Contributor}, to a parameter whose flags ask for
	 * one, then recurses into the children. Project-area parameters instead turn matching literal
	 * values into the variable text. For other parameters, the variable gets its own child made by
	 * merging the children of the values it resolves to.
	 */
	private void addVariablesToParameterDTO(IProjectArea projectArea, IReportParameterValues dto) throws TeamRepositoryException {
		boolean recurse = true;

		// Only the first matching bit, in the order below, counts: flags 0x180 have both the 0x80
		// and 0x100 bits and pick {Current Project Area}.
		boolean projectAreaParameter = false;
		String value = null;
		// map the parameter's flag bits to the variable that stands for the current context
		if((dto.getFlags() & 0x80) != 0) {
			projectAreaParameter = true;
			value = "{Current Project Area}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x4000) != 0) {
			projectAreaParameter = true;
			value = "{Current Project Area}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x100) != 0) {
			value = "{My Team Areas}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x8000) != 0) {
			value = "{My Team Areas}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x200) != 0) {
			value = "{Current Contributor}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x400) != 0) {
			value = "{Current Contributor}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x10000) != 0) {
			value = "{Current Contributor}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x800) != 0) {
			value = "{Current Iteration}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x1000) != 0) {
			value = "{Current Iteration}"; //$NON-NLS-1$
		} else if((dto.getFlags() & 0x20000) != 0) {
			value = "{Current Iteration}"; //$NON-NLS-1$
		}

		List<IReportParameterValues> children = dto.getChildren();
		
		// resolveVariable returns null when no resolver handles the variable. That becomes an
		// empty array, which still adds the variable entry below.
		if(value != null) {
			String[] values = resolveVariable(projectArea, dto.getFlags(), value);
			if(values == null) {
				values = new String[]{};
			}
			boolean add = true;
			// A single null resolution cancels the addition for this node, though its children are
			// still visited.
			for(String v: values) {
				if(v == null) {
					add = false;
					break;
				}
			}
			if(add) {
				List<String> parameterValues = dto.getValues();
				List<String> parameterLabels = dto.getLabels();
				if(projectAreaParameter) {
					// A parameter with no values gets the variable as its only value, labelled
					// with the first resolution or {Null}, plus an empty child, and is not
					// recursed into.
					if(parameterValues.isEmpty()) {
						recurse = false;
						parameterValues.add(value);
						if(values.length == 0) {
							parameterLabels.add("{Null}"); //$NON-NLS-1$
						} else {
							parameterLabels.add(values[0]);
						}
						children.add(createEmptyChild());
					} else {
						// With several values recursion stops; with exactly one it continues.
						if(parameterValues.size() > 1) {
							recurse = false;
						}
						// Values are replaced in place. For example, values ["P1", "P2"] with the
						// resolution ["P1"] become ["{Current Project Area}", "P2"], and the
						// labels stay as they were.
						for(int i = 0; i < parameterValues.size(); ++i) {
							for(String v: values) {
								if(v.equals(parameterValues.get(i))) {
									parameterValues.set(i, value);
								}
							}
						}
					}
				} else {
					// Pairs each value with the child at the same index, or with null when there
					// are fewer children than values.
					Map<String, IReportParameterValues> childDTOs = new HashMap<String, IReportParameterValues>(parameterValues.size());
					int index = 0;
					for(String v: parameterValues) {
						IReportParameterValues childDTO;
						if(index < children.size()) {
							childDTO = children.get(index);
						} else {
							childDTO = null;
						}
						childDTOs.put(v, childDTO);
						++index;
					}
					IReportParameterValues newChildDTO = createEmptyChild();
					boolean merged = false;
					// For example, values ["alice", "bob"] with children [cA, cB] and the
					// resolution ["bob"] merge cB into the new child.
					for(String v: values) {
						IReportParameterValues childDTO = null;
						if(childDTOs.containsKey(v)) {
							childDTO = childDTOs.get(v);
						}
						if(childDTO != null) {
							mergeParameterDTOs(childDTO, newChildDTO);
							merged = true;
						}
					}
					// The variable becomes the last value and label; a child is added only when at
					// least one resolved value had one to merge.
					parameterValues.add(value);
					parameterLabels.add(value);
					if(merged) {
						children.add(newChildDTO);
					}
				}
			}
		}
		
		// The child just added is part of children and is visited too.
		if(recurse) {
			for(IReportParameterValues childDTO: children) {
				addVariablesToParameterDTO(projectArea, childDTO);
			}
		}
	}
	
	/**
	 * Placeholder child with an empty name and flags 0. With flags 0 no bit matches, so
	 * addVariablesToParameterDTO adds nothing to it.
	 */
	private IReportParameterValues createEmptyChild() {
		IReportParameterValues newChildDTO = DtoFactory.eINSTANCE.createReportParameterValuesDTO();
		newChildDTO.setParameterName("");
		newChildDTO.setFlags(0);
		newChildDTO.getValues().clear();
		newChildDTO.getLabels().clear();
		newChildDTO.getChildren().clear();
		return newChildDTO;
	}

	/**
	 * Best-effort: any failure, from building the key to storing the bytes, is swallowed, and the
	 * caller still returns its values. The key uses values.showArchived, which is the flag the
	 * caller computed them with.
	 */
	private void cacheParameterGroupValues(IReportDescriptor reportDescriptor, String groupName, ParameterGroupValues values) {
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		ByteArrayInputStream bis = null;
		try {
			String key = getKey(reportDescriptor, groupName, values.showArchived);
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(values);
			close(oos);
			close(bos);
			
			bis = new ByteArrayInputStream(bos.toByteArray());
			getStorageService().putContent("com.ibm.team.reports.parameter.group.cache", key, null, bis); //$NON-NLS-1$
		} catch(Exception e) {
		} finally {
			close(bis);
			close(oos);
			close(bos);
		}
	}

	/**
	 * Same best-effort write for single-parameter lists, in the parameter cache.
	 */
	private void cacheParameterValues(IReportDescriptor reportDescriptor, String parameterName, ParameterValues values) {
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		ByteArrayInputStream bis = null;
		try {
			String key = getKey(reportDescriptor, parameterName, values.showArchived);
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(values);
			close(oos);
			close(bos);
			
			bis = new ByteArrayInputStream(bos.toByteArray());
			getStorageService().putContent("com.ibm.team.reports.parameter.cache", key, null, bis); //$NON-NLS-1$
		} catch(Exception e) {
		} finally {
			close(bis);
			close(oos);
			close(bos);
		}
	}

	/**
	 * Any failure, such as a missing entry or unreadable bytes, returns null, so the caller
	 * computes the values again.
	 */
	private ParameterGroupValues getCachedParameterGroupValues(IReportDescriptor reportDescriptor, String groupName, boolean showArchived, IContentService contentService) {
		ByteArrayOutputStream bos = null;
		ObjectInputStream ois = null;
		ByteArrayInputStream bis = null;
		try {
			String key = getKey(reportDescriptor, groupName, showArchived);
			bos = new ByteArrayOutputStream();
			if(!getStorageService().fetchContent("com.ibm.team.reports.parameter.group.cache", key, null, bos)) { //$NON-NLS-1$
				return null;
			}
			close(bos);
			
			bis = new ByteArrayInputStream(bos.toByteArray());
			ois = new ObjectInputStream(bis);
			
			ParameterGroupValues values = (ParameterGroupValues)ois.readObject();
			close(ois);
			close(bis);
			return values;
		} catch(Exception e) {
		} finally {
			close(ois);
			close(bis);
			close(bos);
		}
		return null;
	}

	/**
	 * Same read for single-parameter lists; any failure returns null.
	 */
	private ParameterValues getCachedParameterValues(IReportDescriptor reportDescriptor, String parameterName, boolean showArchived, IContentService contentService) {
		ByteArrayOutputStream bos = null;
		ObjectInputStream ois = null;
		ByteArrayInputStream bis = null;
		try {
			String key = getKey(reportDescriptor, parameterName, showArchived);
			bos = new ByteArrayOutputStream();
			if(!getStorageService().fetchContent("com.ibm.team.reports.parameter.cache", key, null, bos)) { //$NON-NLS-1$
				return null;
			}
			close(bos);
			
			bis = new ByteArrayInputStream(bos.toByteArray());
			ois = new ObjectInputStream(bis);
			
			ParameterValues values = (ParameterValues)ois.readObject();
			close(ois);
			close(bis);
			
			return values;
		} catch(Exception e) {
		} finally {
			close(ois);
			close(bis);
			close(bos);
		}
		return null;
	}
	
    /**
     * Raises a change event for a report or query descriptor, but only when the report display
     * license is granted. A query whose report is unset, missing or micro gets no event. The title
     * is the contributor's name, the action and the quoted descriptor name, HTML-escaped and cut
     * to the event's size limits. An unknown category throws IllegalArgumentException, after the
     * license and query checks have run.
     */
    private void createChangeEvent(IProcessArea processArea, ICoreDescriptor descriptor, String category) throws TeamRepositoryException {
		try {
			getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		} catch(LicenseNotGrantedException e) {
			return;
		}
    	if(descriptor instanceof IReportQueryDescriptor) {
    		IReportDescriptorHandle reportHandle = ((IReportQueryDescriptor)descriptor).getReport();
    		if(reportHandle == null) {
    			return;
    		}
    		try {
    			IReportDescriptor report = (IReportDescriptor)getItemService().fetchItem(reportHandle, IRepositoryItemService.COMPLETE);
    			if(report.isMicro()) {
    				return;
    			}
    		} catch(ItemNotFoundException e) {
    			return;
    		}
    	}
        IChangeEvent event = IChangeEvent.FACTORY.newInstance(descriptor);
        IContributor contributor = (IContributor)getItemService().fetchItem(getAuthenticatedContributor(), new String[]{IContributor.NAME_PROPERTY});
        event.setAuthor(contributor);
        event.setCategory(category);
        event.setTime(new Timestamp(System.currentTimeMillis()));
        event.setOwnerNamespace("com.ibm.team.reports"); //$NON-NLS-1$
        String action = null;
        if(category.equals("com.ibm.team.reports.eventCategory.createTemplate")) { //$NON-NLS-1$
        	action = Messages.getString("ReportService.26"); //$NON-NLS-1$
        } else if(category.equals("com.ibm.team.reports.eventCategory.modifyTemplate")) { //$NON-NLS-1$
        	action = Messages.getString("ReportService.27"); //$NON-NLS-1$
        } else if(category.equals("com.ibm.team.reports.eventCategory.deleteTemplate")) { //$NON-NLS-1$
        	action = Messages.getString("ReportService.28"); //$NON-NLS-1$
        } else if(category.equals("com.ibm.team.reports.eventCategory.createReport")) { //$NON-NLS-1$
        	action = Messages.getString("ReportService.29"); //$NON-NLS-1$
        } else if(category.equals("com.ibm.team.reports.eventCategory.modifyReport")) { //$NON-NLS-1$
        	action = Messages.getString("ReportService.30"); //$NON-NLS-1$
        } else if(category.equals("com.ibm.team.reports.eventCategory.deleteReport")) { //$NON-NLS-1$
        	action = Messages.getString("ReportService.31"); //$NON-NLS-1$
        } else {
        	throw new IllegalArgumentException();
        }
        String title = htmlEscape(contributor.getName()) + ' ' + action
        	+ " '" + htmlEscape(descriptor.getName()) + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        // The title and description are cut separately, each against its own property limit.
        event.setTitle(truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY, title));
        event.setDescription(truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.DESCRIPTION_PROPERTY, title));
        event.setProcessArea(processArea);
        // The event's context is the project area of the given process area.
        event.setContextId(processArea.getProjectArea().getItemId());
        getChangeEventService().save(event);
    }

    /**
     * Null when the descriptor has no process area; the callers treat that as no permission check
     * and no change event.
     */
    private IProcessArea getProcessArea(ISharableDescriptor descriptor) throws TeamRepositoryException {
        IProcessAreaHandle processAreaHandle = descriptor.getProcessArea();
        if(processAreaHandle != null) {
            return (IProcessArea)getItemService().fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
        }
        return null;
    }
    
	/**
	 * Checks only the built-in admin contributor's id, unlike isDWAdmin, which also accepts the
	 * admin group permission.
	 */
	private boolean isAdmin() {
		IContributorHandle authenticatedContributor = getAuthenticatedContributor();
		if(authenticatedContributor != null) {
			if(authenticatedContributor.getItemId().equals(Contributor.ADMIN_UUID)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Merges source into target by value. The target takes the source's name and flags. A source
	 * value already in target merges the children at the matching indexes recursively, and a new
	 * value is appended with its label and a deep copy of its child. For example, source [a, b]
	 * merged into target [b] gives [b, a], with b's children merged. Values, labels and children
	 * are assumed to line up by index.
	 */
	private void mergeParameterDTOs(IReportParameterValues source, IReportParameterValues target) {
		target.setParameterName(source.getParameterName());
		target.setFlags(source.getFlags());
		List<String> sourceValues = source.getValues();
		List<String> targetValues = target.getValues();
		int sourceIndex = 0;
		Iterator<String> i = sourceValues.iterator();
		while(i.hasNext()) {
			String sourceValue = i.next();
			int targetIndex = 0;
			Iterator<String> j = targetValues.iterator();
			while(j.hasNext()) {
				String targetValue = j.next();
				if(sourceValue.equals(targetValue)) {
					break;
				}
				++targetIndex;
			}
			// The inner loop leaves targetIndex equal to the size when there is no match.
			if(targetIndex < targetValues.size()) {
				if(!source.getChildren().isEmpty()) {
					IReportParameterValues sourceChild = source.getChildren().get(sourceIndex);
					IReportParameterValues targetChild = target.getChildren().get(targetIndex);
					mergeParameterDTOs(sourceChild, targetChild);
				}
			} else {
				targetValues.add(sourceValue);
				target.getLabels().add(source.getLabels().get(sourceIndex));
				if(!source.getChildren().isEmpty()) {
					target.getChildren().add((IReportParameterValues)EcoreUtil.copy((EObject)source.getChildren().get(sourceIndex)));
				}
			}
			++sourceIndex;
		}
	}

    /**
     * Checks the value against the item model's constraint for this property. On a size error it
     * cuts to maxSize characters, then drops the last word again and again until the text is valid
     * or empty. For example, a maximum of 10 cuts "Ann created 'X'" to "Ann create", and the first
     * boundary step gives "Ann". The boundary step always runs at least once after the cut.
     */
    private static String truncate(IItemType type, String propertyName, String value) {
    	if(value == null) {
    		return value;
    	}
        IStatus status = IItemValidator.INSTANCE.validateAttribute(type, propertyName, value);
        if(status instanceof IStringSizeConstraintErrorStatus) {
            long maxSize = ((IStringSizeConstraintErrorStatus)status).getMaxSize();
            String truncated = value.substring(0, (int)maxSize);
            do {
                truncated = endAtWordBoundary(truncated);
                status = IItemValidator.INSTANCE.validateAttribute(type, propertyName, truncated);
            } while(truncated.length() > 0 && status instanceof IStringSizeConstraintErrorStatus);
            return truncated;
        }
        return value;
    }

    /**
     * A space at index 0 does not count, so " abc" loses one character and becomes " ab" rather
     * than empty.
     */
    private static String endAtWordBoundary(String string) {
        int space = string.lastIndexOf(' ');
        if(space > 0) {
            return string.substring(0, space);
        } else if(string.length() > 1) {
            return string.substring(0, string.length() - 1);
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Drains the fetch iterator into an array, keeping the iterator's order.
     */
    private IItem[] fetchItems(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException {
        IItemServiceIterator i = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(getItemService(), itemHandles, properties);
        List<IItem> items = new LinkedList<IItem>();
        while(i.hasNext()) {
            items.add(i.next());
        }
        return items.toArray(new IItem[items.size()]);
    }

	/**
	 * Always keeps reports with no process area or an unarchived one, then ANDs optional clauses:
	 * owner, project area, process areas, data-set snapshot, sharing bits 4 and 1, and micro bits
	 * 0x10 and 0x20. After the fetch, a report must carry every requested extension key. A name
	 * that lacks the reports package prefix gets the prefix and a dot added, so "x" must appear as
	 * prefix + ".x".
	 */
	private IReportDescriptor[] internalFetchReportDescriptors(IServerQueryService queryService, IContributorHandle owner, 
    		IProjectAreaHandle projectArea, IProcessAreaHandle[] processAreas, String snapshotName, String[] parameters, int flags) 
			throws TeamRepositoryException {
		
        IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel reportModel = IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(reportModel);
        List queryArgs = new ArrayList();
        
        // all reports in process areas that are not archived
        IPredicate predicate = reportModel.processArea()._isNull()._or(reportModel.processArea().archived()._isFalse());
        
        // only reports owned by the owner
        if(owner != null) {
            queryArgs.add(owner);
            IPredicate p = reportModel.owner()._eq(query.newItemHandleArg());
            predicate = predicate._and(p);
        }
        
        // only reports in the project area
        if(projectArea == null) {
        	IPredicate p = reportModel.projectArea()._isNull()._or(reportModel.projectArea().archived()._isFalse());
        	predicate = predicate._and(p);
        } else {
            queryArgs.add(projectArea);
            IPredicate p = reportModel.projectArea()._eq(query.newItemHandleArg());
            predicate = predicate._and(p);
        }
        
        // only reports in the process areas
        if(processAreas == null || processAreas.length == 0) {
            IPredicate p = reportModel.processArea()._isNull()._or(reportModel.processArea().archived()._isFalse());
            predicate = predicate._and(p);
        } else {
            IPredicate p = Util.inHandleArray(reportModel.processArea().itemId(), processAreas, reportModel.processArea(), query, queryArgs);
            predicate = predicate._and(p);
        }
        
        // only reports that use the specified snapshot
        if (snapshotName != null) {
            queryArgs.add(snapshotName);
            IPredicate p = reportModel.dataSets().snapshot()._eq(query.newStringArg());
            predicate = predicate._and(p);
        }

        // only private reports
        if((flags & 4) != 0) {
            queryArgs.add(Boolean.FALSE);
            IPredicate p = reportModel.shared()._eq(query.newBooleanArg());
            predicate = predicate._and(p);
        }

        // only shared reports
        if((flags & 1) != 0) {
            queryArgs.add(Boolean.TRUE);
            IPredicate p = reportModel.shared()._eq(query.newBooleanArg());
            predicate = predicate._and(p);
        }
        
        // only microReports
        if((flags & 0x10) != 0) {
            IPredicate p = reportModel.id()._lower()._indexOf("micro")._eq(0);
            predicate = predicate._and(p);
        }
        
        // do not return any microReports
        if((flags & 0x20) != 0) {
            IPredicate p = reportModel.id()._lower()._indexOf("micro")._notEq(0);
            predicate = predicate._and(p);
        }
        
        query.filter(predicate);
        ResultIterator reportIterator = new ResultIterator(queryService, query, queryArgs.toArray(new Object[queryArgs.size()]));
        List handles = new ArrayList();
        try {
            while(reportIterator.hasNext()) {
                handles.add(reportIterator.next());
            }
        } finally {
        	reportIterator.close();
        }
        IItem[] items = fetchItems((IItemHandle[])handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
        // With no parameters the set is empty and containsAll is true, so every fetched report is
        // kept.
        Set<String> params = new HashSet<>();
        if (parameters != null) {
        	for (String p : parameters) {
        		if (!p.startsWith("com.ibm.team.reports")) {
        			p = "com.ibm.team.reports." + p;
        		}
        		params.add(p);
        	}
        }
        
		List<IReportDescriptor> descriptors = new ArrayList<IReportDescriptor>(items.length);
		for (IItem item : items) {
			IReportDescriptor descriptor = (IReportDescriptor) item;
			if (descriptor.getExtensionKeys().containsAll(params)) {
				descriptors.add(descriptor);
			}
		}
		return descriptors.toArray(new IReportDescriptor[descriptors.size()]);
	}
		    
    /**
     * Requires a working copy. A query with no folder goes to the caller's My Reports root, or to
     * the Shared Reports root when sharedIfNullFolder is set, for the report's process area; that
     * root is created first if missing. The query takes the folder's context id. With permissions
     * checked, a non-admin saving into a process area through a shared folder, or out of a shared
     * source folder, goes through a create, move or modify operation; every other save is direct.
     * Returns the query's folder handle, which may have just been set.
     */
    private IFolderDescriptorHandle internalSaveQueryDescriptor(IReportQueryDescriptor descriptor, boolean sharedIfNullFolder, boolean checkPermissions, boolean fireEvents,
            boolean isMove, IFolderDescriptorHandle sourceFolder)
            throws TeamRepositoryException
    {
        if(descriptor == null) {
            throw new IllegalArgumentException("Descriptor must not be null");
        } else if(!descriptor.isWorkingCopy()) {
            throw new IllegalArgumentException("Descriptor must be a working copy");
        }
        
        boolean isNew = descriptor.isNewItem();

        if(descriptor.getFolder() == null) {
            IReportDescriptor report = (IReportDescriptor)getItemService().fetchItem(descriptor.getReport(), IRepositoryItemService.COMPLETE);
            // Shared roots are looked up for any owner, private roots only for the caller; the
            // root is found by its name in the server's locale.
            IFolderDescriptor[] folders = fetchRootFolderDescriptors(sharedIfNullFolder ? null : getAuthenticatedContributor(), null, 
                    report.getProcessArea() == null ? null : new IProcessAreaHandle[] { report.getProcessArea() }, sharedIfNullFolder ? 1 : 4);
            String folderName = sharedIfNullFolder ? getSharedReportsFolder().getName() : getMyReportsFolder().getName();
            IFolderDescriptor folder = null;
            for (IFolderDescriptor f : folders) {
            	if (f.getName().equals(folderName)) {
            		folder = f;
            		break;
            	}
            }
            if(folder == null) {
            	// the expected root folder does not exist yet, so create it
            	folder = (IFolderDescriptor) IFolderDescriptor.ITEM_TYPE.createItem();
            	folder.setName(folderName);
            	// The new root takes the report's project area and process area, and is saved with
            	// the same permission setting as the query.
            	folder.setup(report.getProjectArea(), report.getProcessArea(), getAuthenticatedContributor(), sharedIfNullFolder);
                internalSaveFolderDescriptor(folder, checkPermissions, false, null, false);
            }
            descriptor.setFolder(folder);
        }
        IFolderDescriptor folder = (IFolderDescriptor)getItemService().fetchItem(descriptor.getFolder(), IRepositoryItemService.COMPLETE);

        // if this is a move operation fetch the source folder so we can check if its shared, 
        // which will impact the permissions required
        IFolderDescriptor sourceFolderDescriptor = null;
        if(isMove && sourceFolder != null) {
            sourceFolderDescriptor = (IFolderDescriptor)getItemService().fetchItem(sourceFolder, IRepositoryItemService.COMPLETE);
        }       
        // The query's visibility follows its folder's.
        descriptor.setContextId(folder.getContextId());
        
    	IProcessArea processArea = getProcessArea(folder);

		if (checkPermissions && processArea != null && !isAdmin() && (folder.isShared()
				|| (sourceFolderDescriptor != null && sourceFolderDescriptor.isShared()))) {
			IProcessServerService processService = getProcessService();
			IServerProcess serverProcess = processService.getServerProcess(processArea);
			if (isNew) {
				serverProcess.adviseAndExecute(new QueryCreateOperation(processArea, descriptor, this));
				if (fireEvents && folder.isShared()) {
					createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.createReport");
				}
			} else if (isMove) {
				IProcessArea sourceProcessArea = getProcessArea(sourceFolderDescriptor);
				boolean sourceShared = sourceFolderDescriptor.isShared();
				boolean targetShared = folder.isShared();
				serverProcess.adviseAndExecute(
						new QueryMoveOperation(processArea, sourceProcessArea, targetShared, sourceShared, descriptor, this));
				if (fireEvents && folder.isShared()) {
					createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.modifyReport");
				}
			} else {
				serverProcess.adviseAndExecute(new QueryModifyOperation(processArea, descriptor, this));
				if (fireEvents && folder.isShared()) {
					createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.modifyReport");
				}
			} 
		} else {
    		// The direct path raises events only for shared folders in a process area.
    		doSaveQueryDescriptor(descriptor);
    		if (fireEvents && processArea != null && folder.isShared()) {
    			if (isNew) {
    				createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.createReport"); 
    			} else {
    				createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.modifyReport"); 
    			}
        	}
    	}
        
        return descriptor.getFolder();
    }

    /**
     * Checks id uniqueness within the project area for a new report or a changed id. It runs
     * engine processing when contents were set and flushes caches when the contents changed.
     * Shared reports are moved into the public context. The descriptor is then saved directly or
     * through a create or modify operation. Requires a working copy.
     */
    private void internalSaveReportDescriptor(IReportDescriptor descriptor, boolean process, boolean checkPermissions, boolean fireEvents) 
    		throws TeamRepositoryException {
        
        if(descriptor == null) {
            throw new IllegalArgumentException("Descriptor must not be null");
        } else if(!descriptor.isWorkingCopy()) {
            throw new IllegalArgumentException("Report Descriptor must be a working copy");
        }
        
        boolean isNew = descriptor.isNewItem();
        IReportDescriptor oldDescriptor = null;
        
        if (isNew) {
        	// new report
        	if (descriptor.getId() != null) {
        		IProcessArea processArea = getProcessArea(descriptor);
        		if (processArea != null) {
        			try {
						fetchReportDescriptor(processArea.getProjectArea().getItemId().getUuidValue(), descriptor.getId());
						throw new ReportDescriptorConflictException(descriptor.getId(), true);
					} catch (ItemNotFoundException e) {
						// all good
					}
        		}
         	}
        } else { 	
        	// update to report
        	oldDescriptor = (IReportDescriptor)getItemService().fetchItem(descriptor, IRepositoryItemService.COMPLETE);
        	// Only a changed id is checked again for an existing report.
        	if ((descriptor.getId() != null) && !descriptor.getId().equals(oldDescriptor.getId())) {
        		IProcessArea processArea =  getProcessArea(descriptor);
        		if (processArea != null) {
        			try {
        				fetchReportDescriptor(processArea.getProjectArea().getItemId().getUuidValue(), descriptor.getId());
        				throw new ReportDescriptorConflictException(descriptor.getId(), true);
        			} catch (ItemNotFoundException e) {
        				// all good
        			}
        		}
        	}
        }
        
        // Engine processing and cache flushing apply only when the contents property was set on
        // this copy.
        if(descriptor.isPropertySet(ReportsPackage.eINSTANCE.getReportDescriptor_Contents().getName())) {
            int options = IReportEngineService.VALIDATE_FLAG;
            Map<String,IContent> contents = descriptor.getContents();

            // a new item without contents gets them from the report bundle
            if (isNew && contents.isEmpty()) {
                // The migration handler fills the contents, and processing is forced with options
                // VALIDATE_FLAG | COMPUTE_DATA_CACHING_FLAG.
                ReportsMigrationHandler.updateReportContents(reportBundleRegistry, this, getContentService(), descriptor, false);
                process = true;
                options |= IReportEngineService.COMPUTE_DATA_CACHING_FLAG;
            }
            
            if (process) {
                try {
                    getReportEngine(descriptor).processReportDescriptor(descriptor, options);
                } catch (ReportContentsInvalidException e) {
                	// the contents are bad, do not let them save them
                	throw e;
                } catch(Exception e) {
					// other processing failures are ignored
                }
            }

            // Caches are flushed when data caching is switched off, when the number of contents
            // differs, or when any key's content differs in presence or id. For example, old {a:
            // c1, b: c2} and new {a: c1, b: c3} flush, while equal ids keep the caches.
            if (!isNew) {
                boolean needToClearCaches = false;

            	if (oldDescriptor.supportsDataCaching() && !descriptor.supportsDataCaching()) {
            		// no longer want to cache queries, remove the old ones we cached
            		needToClearCaches = true;
            	} else {
                    Map<String,IContent> oldContents = oldDescriptor.getContents();
                    if (oldContents.size() == contents.size()) {
                    	// check if the content ids equal
                        for(String key : contents.keySet()) {
                            IContent content = contents.get(key);
                            IContent oldContent = oldContents.get(key);
                            if(content == null && oldContent == null) {
                                continue;
                            } else if(content == null || oldContent == null) {
                            	// content present on only one side
                                needToClearCaches = true;
                            } else if(!oldContent.getContentId().equals(content.getContentId())) {
                            	// content ids dont match
                                needToClearCaches = true;
                                break;
                            }
                        }
                    } else {
                        needToClearCaches = true;
                    }
            	}

                if(needToClearCaches) {
                    flushCachedHTML(descriptor);
                    flushCachedParameterValues(descriptor);
                }
            }
            
        }

        // Shared reports are saved in the public context; the context of others is left as it is.
        if (descriptor.isShared()) {
            descriptor.setContextId(IContext.PUBLIC);
        }
        
        IProcessArea processArea = getProcessArea(descriptor);
        
		// Here the process operation runs whether or not the report is shared. A modify event
		// fires when the report is shared before or after the change.
		if (checkPermissions && processArea != null && !isAdmin()) {
			IProcessServerService processService = getProcessService();
			IServerProcess serverProcess = processService.getServerProcess(processArea);
			if (isNew) {
				serverProcess.adviseAndExecute(new ReportCreateOperation(processArea, descriptor, this));
				if (fireEvents && descriptor.isShared()) {
					createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.createTemplate");
				}
			} else {
				serverProcess.adviseAndExecute(new ReportModifyOperation(processArea, descriptor, this));
				if (fireEvents && (descriptor.isShared() || oldDescriptor.isShared())) {
					createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.modifyTemplate");
				}
			}
		} else {
			doSaveReportDescriptor(descriptor);
        	if (fireEvents && processArea != null) {
        		if(isNew) {
        			if (descriptor.isShared()) {
        				createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.createTemplate");
        			}
        		} else if(descriptor.isShared() || oldDescriptor.isShared()) {
        			createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.modifyTemplate");
        		}
        	}
        }
    }

    
    /**
     * The process operation is used only when checking permissions, in a process area, for a
     * non-admin, when the folder is shared now or was shared before a move. A new folder returns
     * only its own handle; modify and move return the operation's modified list. The direct path
     * cascades through doSaveFolderDescriptor.
     */
    private ICoreDescriptorHandle[] internalSaveFolderDescriptor(IFolderDescriptor descriptor, boolean checkPermissions, boolean isMove, IProcessArea sourceProcessArea, boolean isSharedBeforeMove)
            throws TeamRepositoryException
    {
        if(descriptor == null) {
            throw new IllegalArgumentException("Descriptor must not be null");
        } else if(!descriptor.isWorkingCopy()) {
            throw new IllegalArgumentException("Descriptor must be a working copy");
        }

        IProcessArea processArea = getProcessArea(descriptor); 
        
        if (checkPermissions && processArea != null && !isAdmin() && (descriptor.isShared() 
        		|| (isMove && isSharedBeforeMove))) {
			IProcessServerService processService = getProcessService();
			IServerProcess serverProcess = processService.getServerProcess(processArea);
			if (descriptor.isNewItem()) {
				serverProcess.adviseAndExecute(new FolderCreateOperation(processArea, descriptor, this));
				return new ICoreDescriptorHandle[] { (ICoreDescriptorHandle) descriptor.getItemHandle() };
        	} else {
        		FolderModifyOperation op = null;
        		if (isMove) {
        			boolean sourceShared = isSharedBeforeMove;
        			boolean targetShared = descriptor.isShared();
        			// The target process area drives the server process, and the source area is
        			// passed along for the move.
        			op = new FolderMoveOperation(processArea, sourceProcessArea, targetShared, sourceShared, descriptor, this);
        		} else {
        			op = new FolderModifyOperation(processArea, descriptor, this);
        		}
        		serverProcess.adviseAndExecute(op);
        		List<ICoreDescriptorHandle> modified = op.getModified();
        		return modified.toArray(new ICoreDescriptorHandle[modified.size()]);
        	} 
		} else {
			List<ICoreDescriptorHandle> modified = doSaveFolderDescriptor(descriptor);
			return modified.toArray(new ICoreDescriptorHandle[modified.size()]);
		}
    }


    /**
     * A report that is already gone yields an empty array. For a non-admin, the permission path
     * applies to any report in a process area, shared or not. Shared reports raise a delete event
     * on both paths.
     */
    private ICoreDescriptorHandle[] internalDeleteReportDescriptor(IReportDescriptorHandle descriptorHandle, boolean checkPermissions)
            throws TeamRepositoryException, TeamOperationCanceledException
    {
        if(descriptorHandle == null) {
            throw new IllegalArgumentException("Descriptor must not be null");
        }
        
        try {
            IReportDescriptor descriptor = (IReportDescriptor)getItemService().fetchItem(descriptorHandle, IRepositoryItemService.COMPLETE);

            IProcessArea processArea = getProcessArea(descriptor); 
			if (checkPermissions && processArea != null && !isAdmin()) {
				IProcessServerService processService = getProcessService();
				IServerProcess serverProcess = processService.getServerProcess(processArea);
				ReportDeleteOperation op = new ReportDeleteOperation(processArea, descriptor, this);
				serverProcess.adviseAndExecute(op);
            	if (descriptor.isShared()) {
            		createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.deleteTemplate");
        		}
				List<ICoreDescriptorHandle> deleted = op.getDeleted();
				return deleted.toArray(new ICoreDescriptorHandle[deleted.size()]);
			} else {
            	List<ICoreDescriptorHandle> deleted = doDeleteReportDescriptor(descriptor);
                if (processArea != null && descriptor.isShared()) {
                	createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.deleteTemplate");
        		}
            	return deleted.toArray(new ICoreDescriptorHandle[deleted.size()]);
			}
        } catch(ItemNotFoundException e) {
        }
        return new ICoreDescriptorHandle[0];
    }

	/**
	 * The permission path applies only to queries in shared folders. A missing query or folder
	 * ends the call silently. Shared folders raise a delete event on both paths.
	 */
	private void internalDeleteQueryDescriptor(IReportQueryDescriptorHandle descriptorHandle, boolean checkPermissions) throws TeamRepositoryException, TeamOperationCanceledException {
		if (descriptorHandle == null) throw new IllegalArgumentException("Descriptor must not be null"); //$NON-NLS-1$
		
		try {
			final IReportQueryDescriptor descriptor = (IReportQueryDescriptor)getItemService().fetchItem(descriptorHandle, IRepositoryItemService.COMPLETE);
			final IFolderDescriptor folder = (IFolderDescriptor) getItemService().fetchItem(descriptor.getFolder(),
							IRepositoryItemService.COMPLETE);
			IProcessArea processArea = getProcessArea(folder);

			if ( checkPermissions && processArea != null && !isAdmin() && folder.isShared()) {
				final IProcessServerService processService = getProcessService();
				final IServerProcess serverProcess = processService.getServerProcess(processArea);
				QueryDeleteOperation op = new QueryDeleteOperation (processArea, descriptorHandle, this);
				serverProcess.adviseAndExecute(op);
				if (folder.isShared())
					createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.deleteReport");
			} else {
				doDeleteQueryDescriptor(descriptor);
				if (processArea != null && folder.isShared()) {
					createChangeEvent(processArea, descriptor, "com.ibm.team.reports.eventCategory.deleteReport");
				}
			}
		} catch (ItemNotFoundException infe) {
			return;
		}
	}

	/**
	 * Deletes a folder descriptor together with its contents. Shared folders that belong to a process area are deleted through
	 * the process advisor unless permissions are not checked or the user is an administrator.
	 * 
	 * @param descriptorHandle
	 *            The handle of the folder that is to be deleted. A NULL argument is not allowed.
	 * @param checkPermissions
	 *            Whether the deletion is run through the process advisor.
	 * @return An array of handles to the deleted objects. This includes the folder that was deleted, as well as the contents of the folder.
	 *         Empty arrays can be returned.
	 * @throws TeamRepositoryException
	 *             If an error occurs while deleting the descriptor.
	 */
	private ICoreDescriptorHandle[] internalDeleteFolderDescriptor(IFolderDescriptorHandle descriptorHandle, boolean checkPermissions)
					throws TeamRepositoryException, TeamOperationCanceledException {
		if (descriptorHandle == null) {
			throw new IllegalArgumentException("Descriptor must not be null"); //$NON-NLS-1$
		}
		try {
			IFolderDescriptor descriptor = (IFolderDescriptor) getItemService().fetchItem(descriptorHandle, IRepositoryItemService.COMPLETE);
		
			IProcessArea processArea = getProcessArea(descriptor);
			// The negation of the permission condition: any one of these four sends the folder to
			// the direct recursive delete.
			if ( !checkPermissions || processArea == null || isAdmin() || !descriptor.isShared()) {
				List<ICoreDescriptorHandle> deleted = doDeleteFolderDescriptor(descriptor);
				return deleted.toArray(new ICoreDescriptorHandle[deleted.size()]);
			} else {
				final IProcessServerService processService = getProcessService();
				final IServerProcess serverProcess = processService.getServerProcess(processArea);
				FolderDeleteOperation op = new FolderDeleteOperation (processArea, descriptor, this);
				serverProcess.adviseAndExecute(op);
				List<ICoreDescriptorHandle> deleted = op.getDeleted();
				return deleted.toArray(new ICoreDescriptorHandle[deleted.size()]);
			}
		} catch (ItemNotFoundException infe) {
			return new ICoreDescriptorHandle[0];
		}
	}

	/**
	 * For non-admins with checking on, the operation always runs, whatever the query's sharing; an
	 * unknown process area fails in fetchItem before any check.
	 */
	private void internalSetDefaultTeamQueryDescriptor(IProcessAreaHandle processAreaHandle,
			IReportQueryDescriptorHandle queryHandle, boolean checkPermissions) throws TeamRepositoryException {

		if (processAreaHandle == null) throw new IllegalArgumentException();
		if (queryHandle == null) throw new IllegalArgumentException();

		IProcessArea processArea = (IProcessArea) getItemService().fetchItem(processAreaHandle,
				IRepositoryItemService.COMPLETE);
		
		if ( checkPermissions && !isAdmin() ) {
			final IProcessServerService processService = getProcessService();
			final IServerProcess serverProcess = processService.getServerProcess(processArea);
			QuerySetAsDefaultOperation op = new QuerySetAsDefaultOperation (processArea, queryHandle, this);
			serverProcess.adviseAndExecute(op);
		} else {
			doSetDefaultTeamQueryDescriptor(processArea, queryHandle);
		}
	}

	/**
	 * Same rule for project-area default reports: non-admins with checking on always go through
	 * the operation.
	 */
	private void internalSetDefaultReportDescriptor(IProjectAreaHandle projectAreaHandle,
			IReportDescriptorHandle reportHandle, boolean checkPermissions) throws TeamRepositoryException {

		if (projectAreaHandle == null) throw new IllegalArgumentException();
		if (reportHandle == null) throw new IllegalArgumentException();

		IProjectArea projectArea = (IProjectArea) getItemService().fetchItem(projectAreaHandle,
				IRepositoryItemService.COMPLETE);

		if (checkPermissions && !isAdmin()) {
			final IProcessServerService processService = getProcessService();
			final IServerProcess serverProcess = processService
					.getServerProcess(projectArea);
			ReportSetAsDefaultOperation op = new ReportSetAsDefaultOperation(
					projectArea, reportHandle, this);
			serverProcess.adviseAndExecute(op);
		} else {
			doSetDefaultReportDescriptor(projectArea, reportHandle);
		}
	}

	/*
	 * Determine whether a folder is "My Reports"
	 * @param folder The folder to check
	 * @return true if the folder is "My Reports", false otherwise
	 */
	private boolean isMyReportsFolder(IFolderDescriptor folder) {
		synchronized (myReportsFolderNames) {
			// Filled once with the translation for every JVM locale, so a root created under any
			// server language is recognized; an empty set means not filled yet.
			if (myReportsFolderNames.isEmpty()) {
				// 1st pass
				for (Locale locale : Locale.getAvailableLocales()) {
					String name = Messages.getString("ReportService.3", locale); //$NON-NLS-1$
					if (name != null) {
						myReportsFolderNames.add(name);
					}
				}
			}
			return myReportsFolderNames.contains(folder.getName());
		}
	}
	
	/*
	 * Determine whether a folder is "Shared Reports"
	 * @param folder The folder to check
	 * @return true if the folder is "Shared Reports", false otherwise
	 */
	private boolean isSharedReportsFolder(IFolderDescriptor folder) {
		synchronized (myReportsFolderNames) {
			if (sharedReportsFolderNames.isEmpty()) {
				// 1st pass
				for (Locale locale : Locale.getAvailableLocales()) {
					String name = Messages.getString("ReportService.7", locale); //$NON-NLS-1$
					if (name != null) {
						sharedReportsFolderNames.add(name);
					}
				}
			}
			return sharedReportsFolderNames.contains(folder.getName());
		}
	}

	/**
	 * Keeps track of currently running jobs.
	 */
	private class ReportJobManager {

		/** Map of running report jobs, indexed by their associated job ID. */
		private final Map<String, ReportJob> runningJobs;
		/**
		 * Separate from the service lock, and it guards runningJobs only.
		 */
		private Object lock = new Object();

		public ReportJobManager() {
			runningJobs = new HashMap<>();
		}

		/**
		 * @param userId
		 *            constrain to return only the jobs belonging to the given user. May be null.
		 * @param projectAreaUUID
		 *            constrain to return only the jobs belonging to the given project area. May be null.
		 * @return an array of currently running report jobs. Does not include jobs that have not yet started.
		 */
		public ReportJob[] getRunningJobs(String userId, String projectAreaUUID) {
			// Both filters are optional. The project filter compares against the item id of the
			// project area of the job's report.
			List<ReportJob> jobs = new ArrayList<>();

			synchronized (lock) {
				for (ReportJob job : runningJobs.values()) {
					// true keeps the job; a mismatch on either filter drops it.
					boolean filter = true;
					if (userId != null && !userId.equals(job.getRequestingUser())) {
						filter = false;
					}
					if (projectAreaUUID != null
							&& !projectAreaUUID.equals(job.getReportDescriptor().getProjectArea().getItemId().getUuidValue())) {
						filter = false;
					}

					if (filter) {
						jobs.add(job);
					}
				}
			}

			return jobs.toArray(new ReportJob[jobs.size()]);
		}

		/**
		 * @param jobID
		 *            ID of the job to cancel
		 * @return true if the job has been cancelled, false if it cannot be cancelled
		 * @throws TeamRepositoryException
		 */
		public boolean cancelJob(String jobID) throws TeamRepositoryException {
			// The lookup holds the lock; the permission check and the cancel run outside it. An id
			// that is not running returns false. Another user's job needs the admin group
			// permission, and otherwise a TeamRepositoryException is thrown. The result is
			// job.cancel's answer.
			ReportJob job;
			synchronized (lock) {
				job = runningJobs.get(jobID);
			}
			Log log = getLog();

			if (log.isDebugEnabled()) {
				log.debug("Request to cancel job with ID " + jobID); //$NON-NLS-1$
			}

			if (job == null) {
				if (log.isDebugEnabled()) {
					log.debug("Job " + jobID + " cannot be cancelled because it is not in the list of running jobs"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return false;
			}

			String currentUser = getCurrentUserId();
			if (!currentUser.equals(job.getRequestingUser())) {
				// Cancelling another user's job requires the admin permission.
				try {
					getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
				} catch (PermissionDeniedException e) {
					throw new TeamRepositoryException(NLS.bind(Messages.getString("InternalReportService.6"), currentUser)); //$NON-NLS-1$
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("Sending cancel request to job " + jobID); //$NON-NLS-1$
			}
			return job.cancel(null);

		}

		/**
		 * start runs before the job is listed, so a listed job has always been started. The
		 * callers here call finishJob in a finally block.
		 */
		public ReportJob startReportJob(IReportDescriptor reportDescriptor, String jobName, String requestingUserId) {
			// Register the job
			ReportJob reportJob = new ReportJob(requestingUserId, reportDescriptor, jobName);

			reportJob.start();

			synchronized (lock) {
				runningJobs.put(reportJob.getId().getUuidValue(), reportJob);
				Log log = getLog();
				if (log.isDebugEnabled()) {
					log.debug("Started job for " + reportDescriptor.getName() + ". Assigned ID " //$NON-NLS-1$ //$NON-NLS-2$
							+ reportJob.getId().getUuidValue());
				}
			}

			return reportJob;
		}

		/**
		 * The job is marked finished before it leaves the list, so a job is never listed after it
		 * has finished.
		 */
		public void finishJob(ReportJob job) {
			job.finish();
			synchronized (lock) {
				Log log = getLog();
				if (log.isDebugEnabled()) {
					log.debug("Finishing job " + job.getId().getUuidValue()); //$NON-NLS-1$
				}
				runningJobs.remove(job.getId().getUuidValue());
			}
		}

	}

	/**
	 * Reads a count and then that many parameters, the mirror of write(out, List).
	 */
	private static void read(ObjectInputStream in, List<IReportParameterValues> parameters) throws IOException {
		int parametersSize = in.readInt();
		for (int i = 0; i < parametersSize; i++) {
			IReportParameterValues parameter = DtoFactory.eINSTANCE.createReportParameterValuesDTO();
			read(in, parameter);
			parameters.add(parameter);
		}
	}

	/**
	 * The order must match write: name, flags, values, labels, then the children, recursively.
	 */
	private static void read(ObjectInputStream in, IReportParameterValues parameter) throws IOException {
		parameter.setParameterName(in.readUTF());
		parameter.setFlags(in.readInt());

		int valuesSize = in.readInt();
		for (int i = 0; i < valuesSize; i++) {
			parameter.getValues().add(in.readUTF());
		}

		int labelsSize = in.readInt();
		for (int i = 0; i < labelsSize; i++) {
			parameter.getLabels().add(in.readUTF());
		}

		read(in, parameter.getChildren());
	}

	/**
	 * Writes the count first, so read knows how many parameters follow.
	 */
	private static void write(ObjectOutputStream out, List<IReportParameterValues> parameters) throws IOException {
		out.writeInt(parameters.size());
		for (IReportParameterValues parameterValues : parameters) {
			write(out, parameterValues);
		}
	}

	/**
	 * writeUTF rejects null and strings over 65535 encoded bytes, so names, values and labels must
	 * be non-null and within that size. A failure inside the cache writers is swallowed and the
	 * entry is simply not cached.
	 */
	private static void write(ObjectOutputStream out, IReportParameterValues parameter) throws IOException {
		out.writeUTF(parameter.getParameterName());
		out.writeInt(parameter.getFlags());

		List<String> values = parameter.getValues();
		out.writeInt(values.size());
		for (String value : values) {
			out.writeUTF(value);
		}

		List<String> labels = parameter.getLabels();
		out.writeInt(labels.size());
		for (String label : labels) {
			out.writeUTF(label);
		}

		write(out, parameter.getChildren());
	}

	/**
	 * Escapes names for the change-event title, which is built as markup.
	 */
	private String htmlEscape(String plainText) {
		XMLString xmlString = XMLString.createFromPlainText(plainText);
		return xmlString.getXMLText();
	}

	/**
	 * Shortens keys for debug logs: a 40-character key becomes its first 30 characters followed by
	 * "...".
	 */
	private static String truncate(String s) {
		if (s != null && s.length() > 30) {
			return s.substring(0, 30) + "..."; //$NON-NLS-1$
		}
		return s;
	}

	/**
	 * Clear cached report parameters and html
	 * 
	 * @param snapshotName
	 */
	private void flushCaches(String snapshotName) {
		// Fetch the report descriptors of this snapshot and delete its query cache
		IReportDescriptor[] descriptors = null;
		// A failed fetch leaves descriptors null, and then only the query cache below is cleared.
		try {
			descriptors = internalFetchReportDescriptors(getPrivateQueryService(), null, null, null, snapshotName, null, 0);
		} catch (Exception e) {
			getLog().error(e);
		}
		try {
			// This cache is keyed by snapshot name and removed as a whole.
			getStorageService().deleteContent("com.ibm.team.reports.db.query.cache", snapshotName, null, null); //$NON-NLS-1$
		} catch (Exception e) {
			getLog().error(e);
		}
		
		// Delete all the html cache and parameters cache for all registered reports
		if (descriptors != null) {
			// Each report's errors are logged so the remaining reports are still flushed;
			// flushParameterValues also saves the descriptor.
			for (IReportDescriptor descriptor : descriptors) {
				try {
					if (descriptor.supportsDataCaching())
						flushCachedHTML(descriptor);
				} catch (Exception e) {
					getLog().info(e);
				}
				try {
					if (descriptor.supportsDataCaching())
						flushParameterValues(descriptor);
				} catch (Exception e) {
					getLog().info(e);
				}
			}
		}
	}

	/**
	 * One leading slash is removed, since FileLocator.find is given a path relative to the bundle.
	 */
	private URL findFile(String bundle, String path) {
		if (path != null && path.length() > 0 && path.charAt(0) == '/') {
			path = path.substring(1);
		}

		return FileLocator.find(bundle, new Path(path));
	}

	/**
	 * Null-safe close that ignores IOException, used in finally blocks on streams that may never
	 * have been opened.
	 */
	private void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	private IContentService getContentService() {
		return (IContentService) getService(IContentService.class);
	}

	/**
	 * The item service and the private query service come straight from TeamServiceRegistry, while
	 * the public query service comes from this service's getService. The permission-unaware
	 * lookups, the report reprocessing and flushCaches use the private query service.
	 */
	private final IRepositoryItemService getItemService() {
		return (IRepositoryItemService) TeamServiceRegistry.INSTANCE.getService(IRepositoryItemService.class);
	}

	private final IServerQueryService getPrivateQueryService() {
		return (IServerQueryService) TeamServiceRegistry.INSTANCE.getService(IServerQueryService.class);
	}

	private final IServerQueryService getPublicQueryService() {
		return (IServerQueryService) getService(IServerQueryService.class);
	}

	private IProcessServerService getProcessService() {
		return (IProcessServerService) getService(IProcessServerService.class);
	}

	private ILicenseService getLicenseService() {
		return (ILicenseService) getService(ILicenseService.class);
	}

	private IChangeEventService getChangeEventService() {
		return (IChangeEventService) getService(IChangeEventService.class);
	}

	private ILinkService getLinkService() {
		return (ILinkService) getService(ILinkService.class);
	}

	private IPermissionService getPermissionService() {
		return (IPermissionService) getService(IPermissionService.class);
	}
	
	private ICounterService getCounterService() {
		return (ICounterService) getService(ICounterService.class);
	}

	private IInternalDataWarehouseService getDataWarehouseService() {
		return (IInternalDataWarehouseService) getService(IInternalDataWarehouseService.class);
	}
}
