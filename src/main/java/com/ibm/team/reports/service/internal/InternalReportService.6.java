package com.ibm.team.reports.service.internal;

import com.ibm.team.datawarehouse.common.internal.dto.EtlJobDTO;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.ParameterVariables;
import com.ibm.team.reports.common.internal.IReportBundleRegistry;
import com.ibm.team.reports.common.query.IBaseReportDescriptorQueryModel;
import com.ibm.team.reports.common.service.ReportDescriptorConflictException;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.reports.service.internal.util.ResultIterator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import org.eclipse.osgi.service.localization.BundleLocalization;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class InternalReportService extends AbstractService implements IInternalReportService {
	
	private final ReportEngineRegistry reportEngineRegistry = new ReportEngineRegistry();
	private final VariableResolverRegistry variableResolverRegistry = new VariableResolverRegistry();

	private IReportBundleRegistry reportBundleRegistry = null;

	private String tempFolder = null;
	private Boolean showArchived = null;
	/**
	 * deactivate puts these fields back to these initial values.
	 */
	private int maximumRecordCount = -1;
	private int largeRecordCount = -1;
	private int longRunningTime = -1;
	private ServiceTracker localizationTracker = null;
	
	/**
	 * These hold the last warehouse state seen by checkCaches and are read and written only under
	 * lock.
	 */
	private IInternalDataWarehouseService.ProviderType providerType = null;
	private IInternalDataWarehouseService.DataSource dataSource = null;
	private long updateTime = -1;
	/**
	 * Guards localizationTracker and the warehouse state fields.
	 */
	private Object lock = new Object();

	protected void activate() {
		
		super.activate();
		
		reportEngineRegistry.start();
		variableResolverRegistry.start();
		reportBundleRegistry = IReportBundleRegistry.FACTORY.createInstance();
		getDataWarehouseService().appendSnapshotListener(listener);
		
	}
	
	protected void deactivate() {
		
		// Teardown runs in reverse of activate, so the listener is removed before the registries
		// stop.
		getDataWarehouseService().removeSnapshotListener(listener);
		reportBundleRegistry.dispose();
		reportBundleRegistry = null;
		variableResolverRegistry.stop();
		reportEngineRegistry.stop();
		tempFolder = null;
		showArchived = null;
		maximumRecordCount = -1;
		largeRecordCount = -1;
		longRunningTime = -1;
		
		super.deactivate();
		
	}
	
	private IReportDescriptor fetchReportDescriptorPermissionUnaware(String projectAreaId, String reportId) throws TeamRepositoryException {
		
		if (reportId == null)
			throw new IllegalArgumentException("Report id must not be null");
		
		IServerQueryService queryService = getPrivateQueryService();
		return fetchReportDescriptor(projectAreaId, reportId, queryService, true);
		
	}
	
	private IReportDescriptor fetchReportDescriptor(String projectAreaId, String reportId, IServerQueryService queryService, boolean permissionUnaware) throws TeamRepositoryException, ReportDescriptorConflictException, ItemNotFoundException {
		
		IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel reportModel = IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel.ROOT;
		
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(reportModel);
		
		List queryArgs = new ArrayList();
		queryArgs.add(reportId);
		// Matches the report id only on descriptors with no process area or a non-archived one;
		// the item-id match below is OR-ed onto this whole predicate, so it skips the archived
		// filter.
		IPredicate predicate = reportModel.id()._eq(query.newStringArg())._and(reportModel.processArea()._isNull()._or(reportModel.processArea().archived()._isFalse()));
		// A reportId that does not parse as a UUID is simply not matched by item id. queryArgs
		// must stay in the same order as the newStringArg/newUUIDArg calls.
		try {
			UUID itemId = UUID.valueOf(reportId);
			queryArgs.add(itemId);
			predicate = predicate._or(reportModel.itemId()._eq(query.newUUIDArg()));
		} catch (Exception e) {
		}
		// The project area may be given by name or by item id. A null projectAreaId leaves the
		// query unrestricted by project area.
		if (projectAreaId != null) {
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
			// The permission-unaware variant only changes which query call the iterator makes.
			// Both paths consume the same arguments.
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
			
			// Exactly one match is required. None gives ItemNotFoundException, and a second one
			// gives a conflict, even though the first was already fetched.
			if (!reportIterator.hasNext())
				throw new ItemNotFoundException("Report descriptor not found for: " + reportId);
			
			reportDescriptor = (IReportDescriptor)getItemService().fetchItem(reportIterator.next(), IRepositoryItemService.COMPLETE);
			if (reportIterator.hasNext())
				throw new ReportDescriptorConflictException(reportId, true);
			
		} finally {
			
			// The iterator is closed on every path, including both throws above.
			reportIterator.close();
			
		}
		
		return reportDescriptor;
		
	}
	
	private interface ReportContentResolver {
		
		public IContent getContent(IReportDescriptor reportDescriptor);
		
	}
	
	/**
	 * Walks up through parent project areas until some descriptor yields content. It returns null
	 * when no content is found and there is no parent. Every parent's item id goes into visited,
	 * so a cycle throws instead of recursing forever. The caller's set is mutated.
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
	 * Looks up the same report id in the parent project area by its UUID, ignoring permissions.
	 * Not-found is rethrown as a TeamRepositoryException naming the id and the area.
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
	 * The tracker is created lazily under lock and only once a bundle context exists. Returns null
	 * when there is no context or no localization service yet.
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
		
		// Returns an empty string when nobody is authenticated or the contributor cannot be
		// fetched.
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
		
		IContributorHandle contributorHandle = getAuthenticatedContributor();
		IContributor contributor = (IContributor)getItemService().fetchItem(contributorHandle, new String[] { IContributor.USERID_PROPERTY });
		return contributor.getUserId();
		
	}

	/**
	 * Adds one to a scalar counter in the "reporting" group, keyed by name and report.
	 */
	private void incrementCounter(String report, String name) {
		
		ICounterService counterService = getCounterService();
		IScalarCounter counter = counterService.createScalarCounter("reporting", name, report);
		counterService.incrementCounter(counter, 1);
		
	}
	
	/**
	 * Records duration in an integral range counter in the "reporting" group.
	 */
	private void storeRangeCounter(String report, String name, long duration) {
		
		ICounterService counterService = getCounterService();
		IIntegralRangeCounter counter = counterService.createIntegralRangeCounter("reporting", name, report);
		counterService.updateIntegralRangeCounter(counter, duration);
		
	}
	
	/**
	 * The update time is read only for a remote provider and stays -1 otherwise. Because the
	 * fields start as null and -1, the first call always clears the caches.
	 */
	private void checkCaches() throws TeamRepositoryException {
		
		IInternalDataWarehouseService dataWarehouseService = getDataWarehouseService();
		IInternalDataWarehouseService.ProviderType newProviderType = dataWarehouseService.getProviderType();
		IInternalDataWarehouseService.DataSource newDataSource = dataWarehouseService.getReportingDataSource();
		long newUpdateTime = -1;
		if (dataWarehouseService.getProviderType().equals(IInternalDataWarehouseService.ProviderType.remote)) {
			
			EtlJobDTO[] info = dataWarehouseService.fetchEtlJobHistory(null, 1, false);
			if (info != null && info.length > 0) {
				
				newUpdateTime = info[0].getEndTime();
				
			}
			
		}
		
		IInternalReportStorageService storageService = getStorageService();
		
		boolean clearCaches = false;
		
		// Compare-and-store happens under lock so concurrent callers see a consistent snapshot.
		// The deletes run outside the lock.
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
	 * Cache keys begin with the descriptor's item id (see getKey), so a prefix match removes every
	 * cached HTML entry for this descriptor.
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
	 * Same prefix rule as flushCachedHTML, applied to both parameter caches.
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
	 * Handles are collected first and the iterator is closed before the bulk fetch. Null fetch
	 * results are skipped.
	 */
	private void processAllReportDescriptors() throws TeamRepositoryException {
		
		IServerQueryService queryService = getPrivateQueryService();
		IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel reportModel = IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(reportModel);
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
	 * Works on a working copy and saves only if the engine processed it without throwing. Any
	 * exception discards the changes silently.
	 */
	private void processReportDescriptor(IReportDescriptor descriptor) throws TeamRepositoryException {
		
		if (descriptor == null)
			throw new IllegalArgumentException("Descriptor must not be null");
		
		descriptor = (IReportDescriptor)descriptor.getWorkingCopy();
		
		boolean success = true;
		
		try {
			
			getReportEngine(descriptor).processReportDescriptor(descriptor, 0);
			
		} catch (Exception e) {
			
			success = false;
			
		}
		
		if (success)
			doSaveReportDescriptor(descriptor);
		
	}
	
	/**
	 * Key is the item id followed by a hash of the id, parameter name, archived flag, first client
	 * locale and contexts. The plain id prefix keeps the flush methods' prefix matching working.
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
	
	private String getKey(IReportDescriptor reportDescriptor, Map<String, String> parameters, boolean showArchived, boolean rcpCall, String urlPrefix) throws TeamRepositoryException {
		
		String itemId = reportDescriptor.getItemId().getUuidValue();
		StringBuffer buffer = new StringBuffer(itemId);
		// Names are sorted so equal maps in any iteration order give the same key. For example,
		// {b=2, a=1} hashes "id?a=1,b=2,...".
		List<String> parameterNames = new ArrayList<String>(parameters.keySet());
		Collections.sort(parameterNames);
		
		boolean hasVariables = false;
		buffer.append('?');
		for (String parameterName : parameterNames) {
			
			String parameterValue = parameters.get(parameterName);
			// Null names or values become empty strings, so null and "" share a key.
			if (parameterName == null)
				parameterName = "";
			if (parameterValue == null)
				parameterValue = "";
			buffer.append(parameterName);
			buffer.append('=');
			buffer.append(parameterValue);
			buffer.append(',');
			
			// Once any value contains a contributor-dependent variable, the remaining values are
			// not checked again.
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
		// The contributor id is added only for such values, so per-user results get separate cache
		// entries. Otherwise all users share one entry.
		if (hasVariables && contributor != null) {
		
			buffer.append(",contributor=" + getAuthenticatedContributor().getItemId().getUuidValue());
			
		}
		appendLocale(buffer);
		appendContexts(buffer);
		
		return itemId + Util.getHash(buffer.toString());
		
	}
	
	/**
	 * Only the first client locale counts. A null locale or an empty display name adds nothing.
	 */
	private void appendLocale(StringBuffer buffer) {
		
		Enumeration<Locale> locales = getClientLocales();
		if (locales.hasMoreElements()) {
			
			Locale locale = locales.nextElement();
			if (locale != null) {
				
				String str = locale.getDisplayName();
				if (str != null && str.length() > 0) {
					buffer.append(',');
					buffer.append(str);
				}
				
			}
			
		}
		
	}
	
}
