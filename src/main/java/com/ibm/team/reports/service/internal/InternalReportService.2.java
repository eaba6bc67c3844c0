package com.ibm.team.reports.service.internal;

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
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptorHandle;
import com.ibm.team.reports.common.internal.IReportBundleRegistry;
import com.ibm.team.reports.common.query.IBaseFolderDescriptorQueryModel;
import com.ibm.team.reports.common.query.IBaseReportQueryDescriptorQueryModel;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.util.ResultIterator;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class InternalReportService extends AbstractService implements
		IInternalReportService {

	/**
	 * Registry of contributed reports.
	 */
	private IReportBundleRegistry reportBundleRegistry = null;

	@Override
	public IReportQueryDescriptor[] fetchQueryDescriptorsForDashboard(
			IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas, IReportDescriptorHandle report,
			IFolderDescriptorHandle folder, int flags, String filter)
			throws TeamRepositoryException {
		// A non-null system folder switches to a different path. Its query descriptors are
		// gathered from the matching root folders instead of being queried directly.
		IFolderDescriptor systemFolder = getSystemFolder(folder);
		if (systemFolder != null) {
			IFolderDescriptor[] roots = fetchRootFolderDescriptors(owner,
					projectArea, processAreas,
					systemFolder.isShared() ? 1 : 4);
			List descriptors = new ArrayList(roots.length);
			for (IFolderDescriptor root : roots) {
				// Only roots that pass one of these two checks contribute. Any other root returned
				// by the query is skipped.
				if (isMyReportsFolder(root) || isSharedReportsFolder(root)) {
					descriptors.addAll(Arrays.asList(fetchQueryDescriptors(
							owner, projectArea, processAreas, report, root,
							flags)));
				}
			}
			return (IReportQueryDescriptor[]) descriptors
					.toArray(new IReportQueryDescriptor[descriptors.size()]);
		}

		IServerQueryService queryService = getPublicQueryService();
		IBaseReportQueryDescriptorQueryModel.IReportQueryDescriptorQueryModel queryModel = IBaseReportQueryDescriptorQueryModel.IReportQueryDescriptorQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY
				.newInstance(queryModel);
		// Each argument is appended just before its placeholder is created, so this list stays in
		// the same order as the placeholders it is matched to by position. Util.inHandleArray
		// appends its own arguments to the list.
		List queryArgs = new ArrayList();
		IPredicate predicate = null;
		if (owner != null) {
			queryArgs.add(owner);
			predicate = queryModel.folder().owner()
					._eq(query.newItemHandleArg());
		}
		// Without a project area, folders with no project area or a non-archived one match. This
		// branch always sets the predicate, so it is never null when passed to filter.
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
		// A null or empty process area array means no process area, or any non-archived one,
		// rather than no restriction.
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
		// Flag 4 keeps unshared folders and flag 1 keeps shared ones. Together they ask for shared
		// to be both false and true, so no row matches.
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
		// Flag 0x10 keeps reports whose lowercased id starts with "micro", for example
		// "MicroTrend" becomes "microtrend" with the prefix at index 0. Flag 0x20 keeps every
		// other report.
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
		// The iterator is closed even if reading a result throws.
		try {
			while (reportIterator.hasNext()) {
				handles.add(reportIterator.next());
			}
		} finally {
			reportIterator.close();
		}
		// The collected handles are resolved to complete items in one batch fetch.
		List descriptors = new ArrayList(Arrays.asList(fetchItems(
				(IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]),
				IRepositoryItemService.COMPLETE)));
		return (IReportQueryDescriptor[]) descriptors
				.toArray(new IReportQueryDescriptor[descriptors.size()]);
	}

	@Override
	public IReportDescriptor fetchReportDescriptor(String projectAreaId,
			String reportId) throws TeamRepositoryException {
		// A null report id is rejected before any query runs.
		if (reportId == null) {
			throw new IllegalArgumentException("Report id must not be null");
		}
		IServerQueryService queryService = getPublicQueryService();
		IReportDescriptor report = fetchReportDescriptor(projectAreaId,
				reportId, queryService, false);
		return report;
	}

	@Override
	public IReportDescriptor[] fetchReportDescriptors(
			IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas, String snapshotName,
			String[] parameters, int flags) throws TeamRepositoryException {

		IServerQueryService queryService = getPublicQueryService();
		return internalFetchReportDescriptors(queryService, owner, projectArea,
				processAreas, snapshotName, parameters, flags);
	}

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
		// The registry map is copied, so removing existing ids here leaves the registry untouched.
		Map map = new HashMap(reportBundleRegistry.getIdToInfoMap());
		// Every contributed report whose id already exists in the project area drops out. What
		// remains is the missing set.
		for (IReportDescriptor report : currentReports) {
			map.remove(report.getId());
		}
		List missingReports = new ArrayList(map.size());
		for (Iterator iterator = map.values().iterator(); iterator.hasNext();) {
			IReportBundleRegistry.ReportInfo info = (IReportBundleRegistry.ReportInfo) iterator.next();
			Bundle bundle = Platform.getBundle(info.bundle);
			String name = info.name;
			Locale locale;
			if (bundle != null) {
				// The first non-null locale whose bundle has an entry for the report id supplies
				// the name. Null locales, absent bundles and missing keys are skipped. If none
				// matches, or the bundle is not installed, the registry name is kept.
				Enumeration locales = ClientMessages.getLocales();
				while (locales.hasMoreElements()) {
					locale = (Locale) locales.nextElement();
					if (locale == null) {
						continue;
					}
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
			// The description is set to the same text as the name.
			String description = name;
			report.setDescription(description);
			// The new descriptors are set up for the process area's project area and the current
			// contributor, but this method does not save them.
			report.setup(processArea.getProjectArea(), processAreaHandle,
					getAuthenticatedContributor(), true);
			missingReports.add(report);
		}
		return (IReportDescriptor[]) missingReports
				.toArray(new IReportDescriptor[missingReports.size()]);
	}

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
		// Current reports are read with flags 0, while only the source project's shared reports
		// (flag 1) are offered.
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
				// Only the content keys are carried over. Each maps to null, so no content is
				// copied from the source report.
				for (String contentKey : sourceReport.getContents().keySet()) {
					report.getContents().put(contentKey, null);
				}
				missingReports.add(report);
			}
		}
		return (IReportDescriptor[]) missingReports
				.toArray(new IReportDescriptor[missingReports.size()]);
	}

	@Override
	public IFolderDescriptor[] fetchRootFolderDescriptors(
			IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas, int flags)
			throws TeamRepositoryException {
		List descriptors = new ArrayList();

		// Flag 8 prepends the My Reports and Shared Reports folders ahead of any queried roots.
		if ((flags & 8) != 0) {
			descriptors.add(getMyReportsFolder());
			descriptors.add(getSharedReportsFolder());
		}
		// The query runs for flags 0, 1 or 4. For example, flags 8 alone returns just the two
		// folders above, while flags 9 returns them plus the shared roots.
		if (flags == 0 || ((flags & 4) != 0)
				|| ((flags & 1) != 0)) {
			IServerQueryService queryService = getPublicQueryService();
			IBaseFolderDescriptorQueryModel.IFolderDescriptorQueryModel folderModel = IBaseFolderDescriptorQueryModel.IFolderDescriptorQueryModel.ROOT;
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY
					.newInstance(folderModel);
			List queryArgs = new ArrayList();

			// Root folders are those with no parent.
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
	 * The contributor's own default-report links are checked first. A linked query counts only if
	 * its report belongs to the given project area.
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
		// Links whose target is not an item reference are ignored.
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
				if (candidateProjectArea.getItemId().equals(
						projectAreaHandle.getItemId())) {
					return queryHandle;
				}
			}
		}
		// Failing a personal default, the team areas of the project the contributor belongs to are
		// tried in the project's team area order.
		IProjectArea projectArea = (IProjectArea) itemService.fetchItem(
				projectAreaHandle, IRepositoryItemService.COMPLETE);
		List teamAreaHandles = projectArea.getTeamAreas();
		IItem[] teamAreas = fetchItems((ITeamAreaHandle[]) teamAreaHandles
				.toArray(new ITeamAreaHandle[teamAreaHandles.size()]),
				IRepositoryItemService.COMPLETE);
		for (int i = 0; i < teamAreas.length; i++) {
			ITeamArea teamArea = (ITeamArea) teamAreas[i];
			if (teamArea.hasMember(contributor)) {
				IReference teamSource = linkServiceLibrary.referenceFactory()
						.createReferenceToItem(teamArea);
				Object[] teamLinks = linkService
						.findAuditableLinksByNamesBySource(
								new String[] { "com.ibm.team.reports.linktype.defaultReport" },
								teamSource);
				// The first item reference on a team link is returned without checking its
				// report's project area.
				for (int j = 0; j < teamLinks.length; j++) {
					IReference ref = ((ILink) teamLinks[j]).getTargetRef();
					if (ref.isItemReference()) {
						IReportQueryDescriptorHandle queryHandle = (IReportQueryDescriptorHandle) ((IItemReference) ref)
								.getReferencedItem();
						return queryHandle;
					}
				}
			}
		}
		// Null means neither the contributor nor any of their teams has a default link.
		return null;
	}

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
		// The first linked report belonging to the given project area wins. Reports without a
		// project area are skipped.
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
		// A null project area is rejected, since it is also the fallback result.
		if (projectArea == null) {
			throw new IllegalArgumentException();
		}
		List teamAreas = com.ibm.team.reports.service.internal.util.Util.getTeamAreas(getPublicQueryService(),
				projectArea, contributor);
		// With no team area for the contributor, the project area itself is the default. Otherwise
		// the first team area listed is used.
		if (teamAreas.isEmpty()) {
			return projectArea;
		}
		return (ITeamAreaHandle) teamAreas.get(0);
	}
}
