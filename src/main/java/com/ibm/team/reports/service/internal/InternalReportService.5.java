package com.ibm.team.reports.service.internal;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.ICoreDescriptorHandle;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptorHandle;
import com.ibm.team.reports.common.internal.FolderDescriptor;
import com.ibm.team.reports.common.internal.IReportBundleRegistry;
import com.ibm.team.reports.common.query.IBaseReportDescriptorQueryModel;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.reports.service.internal.util.ResultIterator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class InternalReportService extends AbstractService implements IInternalReportService {

	private final ReportJobManager reportJobManager = new ReportJobManager();

	private interface ReportContentResolver {
		IContent getContent(IReportDescriptor descriptor);
	}

	private IReportBundleRegistry reportBundleRegistry = null;

	/**
	 * Deletes everything under the folder first: its queries, then each subfolder through this
	 * same method, which recurses to any depth. The folder item goes last. The returned list holds
	 * every deleted handle, with children ahead of the folders that held them.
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

	public void doDeleteQueryDescriptor(IReportQueryDescriptorHandle descriptorHandle) throws TeamRepositoryException {
		ILinkService linkService = getLinkService();
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IReference target = linkServiceLibrary.referenceFactory().createReferenceToItem(descriptorHandle);
		// Removes the default-report links that point at this query before deleting it, so no
		// process area is left with a default link to a missing item.
		Object[] links = linkService.findAuditableLinksByNamesByTarget(new String[] { "com.ibm.team.reports.linktype.defaultReport" }, target); //$NON-NLS-1$
		for (int i = 0; i < links.length; i++) {
			linkService.deleteAuditableLink((ILink) links[i]);
		}
		getItemService().deleteItem(descriptorHandle);
	}

	public List<ICoreDescriptorHandle> doDeleteReportDescriptor(final IReportDescriptorHandle descriptor) throws TeamRepositoryException {
		return runInTransaction(false, new ITransactionRunnable<List<ICoreDescriptorHandle>>() {
			public List<ICoreDescriptorHandle> run() throws TeamRepositoryException {
				List<ICoreDescriptorHandle> deleted = new ArrayList<ICoreDescriptorHandle>();
				// Selects the queries that belong to this report; after they are deleted, the
				// report item itself is deleted.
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
	 * A new folder has no children yet, so it is saved on its own. An existing folder pushes its
	 * settings down first: shared flag and process area to subfolders, context id to queries. It
	 * is saved only after that.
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
						// Edits happen on a working copy. Each changed subfolder is saved through
						// this method, so the change spreads to its own children as well.
						f = (IFolderDescriptor) f.getWorkingCopy();
						boolean save = false;
						// Starts from the child's own value and takes the parent's value when they
						// differ. It is then handed to setup below.
						boolean shared = f.isShared();
						if (f.isShared() != descriptor.isShared()) {
							shared = descriptor.isShared();
							save = true;
						}
						// Reference inequality alone does not prove a different area, because two
						// handles can name the same item. The item ids decide, and null on either
						// side counts as a change.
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
						// A query is saved only when its context id differs from the folder's.
						if (q.getContextId() != descriptor.getContextId()) {
							q.setContextId(descriptor.getContextId());
							save = true;
						}
						if (save) {
							doSaveQueryDescriptor(q);
							((List) modified).add(q);
						}
					}

					// The folder is saved after its children, and its handle is the last entry
					// returned.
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
	 * A process area keeps at most one default query. Every existing default-report link from the
	 * area is deleted before the new link is made.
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
		// The link is stored with public context, whatever the context of the query.
		link.setContextId(IContext.PUBLIC);
		linkService.saveAuditableLinkInTxn(link);
	}

	/**
	 * Same scheme as the default query, but keyed on the project area and the default-chart link
	 * type. There is one default report per project area.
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

	@Override
	public IReportQueryDescriptor fetchQueryDescriptor(String queryUUID) throws TeamRepositoryException {
		// temporary queries are looked up before stored ones
		IReportQueryDescriptor descriptor = fetchTempReportQueryDescriptor(queryUUID);
		// Falls back to the stored item when no temporary query exists. queryUUID must parse as a
		// UUID.
		if (descriptor == null) {
			descriptor = (IReportQueryDescriptor) getItemService().fetchItem(IReportQueryDescriptor.ITEM_TYPE.createItemHandle(UUID.valueOf(queryUUID), null),
					IRepositoryItemService.COMPLETE);
		}
		return descriptor;
	}

	@Override
	public void resetAllReports() throws TeamRepositoryException {
		IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel reportModel = IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(reportModel);
		IPredicate predicate = reportModel.processArea()._isNull()._or(reportModel.processArea().archived()._isFalse());
		query.filter(predicate);
		ResultIterator reportIterator = new ResultIterator(this.getPublicQueryService(), query);
		try {
			while (reportIterator.hasNext()) {
				IReportDescriptorHandle handle = (IReportDescriptorHandle) reportIterator.next();
				try {
					IItem item = getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
					if (item instanceof IReportDescriptor) {
						IReportDescriptor report = (IReportDescriptor) ((IReportDescriptor) item).getWorkingCopy();
						if (ReportsMigrationHandler.updateReportContents(reportBundleRegistry, this, getContentService(), report, true)) {
							quickSaveReportDescriptor(report);
						}
					}
				} catch (Exception e) {
					continue;
				}
			}
		} finally {
			// Closes the query iterator even when the loop throws.
			reportIterator.close();
		}
	}

	@Override
	public void saveTempReportQueryDescriptor(IReportQueryDescriptor descriptor) throws TeamRepositoryException {
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		ByteArrayInputStream bis = null;
		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(new ReportRestService.ReportQuery(descriptor));
			// The object stream is closed before toByteArray so its buffered bytes are in the
			// array.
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
		getStorageService().deleteContent("com.ibm.team.reports.temp.query.cache", descriptor.getItemId().getUuidValue(), null, (IContext) null); //$NON-NLS-1$
	}

	@Override
	public boolean isFromBundle(IReportDescriptor reportDescriptor) {
		String id = reportDescriptor.getId();
		String name = reportDescriptor.getName();
		IReportBundleRegistry.ReportInfo reportInfo = (IReportBundleRegistry.ReportInfo) this.reportBundleRegistry.getIdToInfoMap().get(id);
		if (reportInfo == null) {
			reportInfo = (IReportBundleRegistry.ReportInfo) this.reportBundleRegistry.getNameToInfoMap().get(name);
		}
		if (reportInfo != null) {
			return true;
		}
		return false;
	}

	@Override
	public InputStream openReportDesign(IReportDescriptor reportDescriptor) throws TeamRepositoryException {
		try {
			ReportContentResolver resolver = new ReportContentResolver() {
				public IContent getContent(IReportDescriptor descriptor) {
					return descriptor.getDesignContent();
				}
			};
			// Stored design content takes precedence. A fresh visited set is passed for each call.
			// Only when nothing is stored is the report located in its bundle, by id and then by
			// name.
			IContent content = getReportContents(reportDescriptor, new HashSet<UUID>(), resolver);
			if (content == null) {
				String id = reportDescriptor.getId();
				String name = reportDescriptor.getName();
				IReportBundleRegistry.ReportInfo reportInfo = (IReportBundleRegistry.ReportInfo) reportBundleRegistry.getIdToInfoMap().get(id);
				if (reportInfo == null) {
					reportInfo = (IReportBundleRegistry.ReportInfo) reportBundleRegistry.getNameToInfoMap().get(name);
				}
				if (reportInfo == null) {
					throw new TeamRepositoryException(Messages.getString("Util.1")); //$NON-NLS-1$
				}
				String path;
				// For a local provider, a copy under /local is preferred when the bundle has one.
				// Example: path /a/b.rptdesign becomes /local/a/b.rptdesign; if that file is
				// absent, the plain path is used.
				if (getProviderType().equals(IInternalDataWarehouseService.ProviderType.local)) {
					String localPath = new StringBuilder("/local").append(reportInfo.path).toString(); //$NON-NLS-1$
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

	@Override
	public InputStream openReportResource(IReportDescriptor reportDescriptor, final String path) throws TeamRepositoryException {
		try {
			ReportContentResolver resolver = new ReportContentResolver() {
				public IContent getContent(IReportDescriptor descriptor) {
					// path is the key into the descriptor's contents map. The bundle fallback
					// below uses the same path, with no /local variant.
					return (IContent) descriptor.getContents().get(path);
				}
			};
			IContent content = getReportContents(reportDescriptor, new HashSet<UUID>(), resolver);
			if (content == null) {
				String id = reportDescriptor.getId();
				String name = reportDescriptor.getName();
				IReportBundleRegistry.ReportInfo reportInfo = (IReportBundleRegistry.ReportInfo) reportBundleRegistry.getIdToInfoMap().get(id);
				if (reportInfo == null) {
					reportInfo = (IReportBundleRegistry.ReportInfo) reportBundleRegistry.getNameToInfoMap().get(name);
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
			// A file missing from the bundle throws rather than returning null. IO errors are
			// wrapped too.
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
		// The manager takes the user id first, the reverse of this method's parameter order.
		return reportJobManager.getRunningJobs(userId, projectAreaUUID);
	}

	@Override
	public ReportJob startReportJob(IReportDescriptor descriptor, String taskName, String requestingUserId) {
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
}
