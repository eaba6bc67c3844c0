package com.ibm.team.reports.service.internal;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.reports.common.ICoreDescriptorHandle;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptorHandle;
import com.ibm.team.reports.common.dto.IReportParameterGroupValues;
import com.ibm.team.reports.common.dto.IReportParameterValues;
import com.ibm.team.reports.common.internal.dto.DtoFactory;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.reports.service.internal.operations.FolderDeleteOperation;
import com.ibm.team.reports.service.internal.operations.QueryDeleteOperation;
import com.ibm.team.reports.service.internal.operations.QuerySetAsDefaultOperation;
import com.ibm.team.reports.service.internal.operations.ReportSetAsDefaultOperation;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class InternalReportService extends AbstractService implements IInternalReportService {
	/**
	 * Both name sets start empty and are filled lazily under the myReportsFolderNames monitor.
	 */
	static final private Set<String> myReportsFolderNames = new HashSet<>();
	static final private Set<String> sharedReportsFolderNames = new HashSet<>();
	private Boolean showArchived = null;

	/**
	 * Deletes a query descriptor. For a shared folder in a process area, a permission-checked,
	 * non-admin call goes through QueryDeleteOperation so process advice applies; otherwise the
	 * item is deleted directly. A change event is raised only for shared folders that have a
	 * process area.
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
			// An item that cannot be found anywhere in this block ends the call quietly, and no
			// event is raised.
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
			// Direct deletion runs if any one of these conditions skips process advice. The
			// returned handles cover the folder and its contents.
			if ( !checkPermissions || processArea == null || isAdmin() || !descriptor.isShared()) {
				List<ICoreDescriptorHandle> deleted = doDeleteFolderDescriptor(descriptor);
				return deleted.toArray(new ICoreDescriptorHandle[deleted.size()]);
			} else {
				final IProcessServerService processService = getProcessService();
				final IServerProcess serverProcess = processService.getServerProcess(processArea);
				FolderDeleteOperation op = new FolderDeleteOperation (processArea, descriptor, this);
				serverProcess.adviseAndExecute(op);
				// The deleted handles come from the operation after adviseAndExecute returns.
				List<ICoreDescriptorHandle> deleted = op.getDeleted();
				return deleted.toArray(new ICoreDescriptorHandle[deleted.size()]);
			}
		} catch (ItemNotFoundException infe) {
			// A folder that cannot be found yields an empty array, not an error.
			return new ICoreDescriptorHandle[0];
		}
	}

	/**
	 * Both handles are required. A permission-checked, non-admin call goes through
	 * QuerySetAsDefaultOperation so process advice applies; otherwise the default is set directly.
	 * Exceptions from fetching the process area reach the caller.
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
	 * Same pattern as the team query default, but against the project area and through
	 * ReportSetAsDefaultOperation.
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
		// The set is filled on first use with the "ReportService.3" text for every available
		// locale, so a folder named in any locale's translation matches. An empty set means not
		// yet filled. The lock is held across filling and lookup.
		synchronized (myReportsFolderNames) {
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
		// Uses the same monitor as isMyReportsFolder, so both name sets are filled and read under
		// one lock.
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
	 * volatile lets HTML set by one thread be seen by others without locking.
	 */
	private static final class ReportLock {
		private volatile String reportHtml = null;

		/**
		 * @return the reportHtml
		 */
		public String getReportHtml() {
			return reportHtml;
		}

		/**
		 * @param html
		 *            the html string to set
		 */
		public void setReportHtml(String html) {
			this.reportHtml = html;
		}
	}

	public static class ParameterGroupValues implements Serializable {
		private static final long serialVersionUID = -6046101620143596447L;
		public IReportParameterGroupValues dto = null;
		public boolean showArchived = false;

		public ParameterGroupValues() {
			// do nothing
		}

		public ParameterGroupValues(IReportParameterGroupValues dto, boolean showArchived) {
			this.dto = dto;
			this.showArchived = showArchived;
		}

		/**
		 * Rebuilds the DTO from primitive fields rather than deserializing it as an object. The
		 * order is group name, parameter list, then showArchived, and it must stay in step with
		 * writeObject.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			dto = DtoFactory.eINSTANCE.createReportParameterGroupValuesDTO();
			dto.setGroupName(in.readUTF());
			read(in, dto.getParameters());
			showArchived = in.readBoolean();
		}

		/**
		 * Writes exactly the fields readObject consumes, in the same order. No default
		 * serialization is done.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			if (dto == null)
				return;
			out.writeUTF(dto.getGroupName());
			write(out, dto.getParameters());
			out.writeBoolean(showArchived);
		}
	}

	public static class ParameterValues implements Serializable {
		private static final long serialVersionUID = -7373285928573091401L;
		public IReportParameterValues dto = null;
		public boolean showArchived = false;

		public ParameterValues() {
			// do nothing
		}

		public ParameterValues(IReportParameterValues dto, boolean showArchived) {
			this.dto = dto;
			this.showArchived = showArchived;
		}

		/**
		 * Reads one parameter record followed by the flag, in the order writeObject wrote them.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			dto = DtoFactory.eINSTANCE.createReportParameterValuesDTO();
			read(in, dto);
			showArchived = in.readBoolean();
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			if (dto == null)
				return;
			write(out, dto);
			out.writeBoolean(showArchived);
		}
	}

	/**
	 * Keeps track of currently running jobs.
	 */
	private class ReportJobManager {

		/** Map of running report jobs, indexed by their associated job ID. */
		private final Map<String, ReportJob> runningJobs;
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
			List<ReportJob> jobs = new ArrayList<>();

			synchronized (lock) {
				for (ReportJob job : runningJobs.values()) {
					// A job is kept only if it passes every non-null filter. A null filter matches
					// all jobs.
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
			ReportJob job = runningJobs.get(jobID);
			Log log = getLog();

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("Request to cancel job with ID ").append(jobID).toString()); //$NON-NLS-1$
			}

			if (job == null) {
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Job ").append(jobID).append(" cannot be cancelled because it is not in the list of running jobs") //$NON-NLS-1$ //$NON-NLS-2$
							.toString());
				}
				return false;
			}

			// An owner may cancel their own job. Cancelling anyone else's job needs the JazzAdmins
			// permission, and a denial is rethrown as a TeamRepositoryException naming the current
			// user.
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
				log.debug(new StringBuilder("Sending cancel request to job ").append(jobID).toString()); //$NON-NLS-1$
			}
			return job.cancel(null);

		}

		public ReportJob startReportJob(IReportDescriptor reportDescriptor, String jobName, String requestingUserId) {
			// Register the job
			ReportJob reportJob = new ReportJob(requestingUserId, reportDescriptor, jobName);

			// The job is started before it is put into the map. Until the put completes,
			// getRunningJobs and cancelJob do not see it.
			reportJob.start();

			synchronized (lock) {
				runningJobs.put(reportJob.getId().getUuidValue(), reportJob);
				Log log = getLog();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Started job for ").append(reportDescriptor.getName()).append(". Assigned ID ") //$NON-NLS-1$ //$NON-NLS-2$
							.append(reportJob.getId().getUuidValue()).toString());
				}
			}

			return reportJob;
		}

		/**
		 * finish() runs before removal, so the job stays listed until it has finished.
		 */
		public void finishJob(ReportJob job) {
			job.finish();
			synchronized (lock) {
				Log log = getLog();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Finishing job ").append(job.getId().getUuidValue()).toString()); //$NON-NLS-1$
				}
				runningJobs.remove(job.getId().getUuidValue());
			}
		}

	}

	/**
	 * Reads an int count and then that many parameter records. Because each record ends with its
	 * own child list, nesting is handled by recursion, and a leaf carries a child count of 0.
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
	 * Record layout is UTF name, int flags, an int count followed by that many UTF values, an int
	 * count followed by that many UTF labels, then the child list. It must match
	 * write(ObjectOutputStream, IReportParameterValues) field for field, because any shift
	 * misreads every later field.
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
	 * The count prefix is what tells read() how many records follow.
	 */
	private static void write(ObjectOutputStream out, List<IReportParameterValues> parameters) throws IOException {
		out.writeInt(parameters.size());
		for (IReportParameterValues parameterValues : parameters) {
			write(out, parameterValues);
		}
	}

	/**
	 * Mirror of read(ObjectInputStream, IReportParameterValues). For example, a parameter with two
	 * values, no labels and no children writes name, flags, 2, v1, v2, 0, 0. writeUTF rejects a
	 * null name, value or label.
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
	 * Returns the XML-escaped form of plainText.
	 */
	private String htmlEscape(String plainText) {
		XMLString xmlString = XMLString.createFromPlainText(plainText);
		return xmlString.getXMLText();
	}

	/**
	 * Keeps the first 30 characters and appends "...". For example, a 35-character string becomes
	 * 33 characters. Null and strings of 30 characters or fewer are returned unchanged.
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
		// Each step has its own try, so a failure is logged and later steps still run. If the
		// descriptor fetch fails, the query cache is still deleted, but no per-report caches are
		// flushed.
		try {
			descriptors = internalFetchReportDescriptors(getPrivateQueryService(), null, null, null, snapshotName, null, 0);
		} catch (Exception e) {
			getLog().error(e);
		}
		try {
			getStorageService().deleteContent("com.ibm.team.reports.db.query.cache", snapshotName, null, null); //$NON-NLS-1$
		} catch (Exception e) {
			getLog().error(e);
		}
		
		// Delete all the html cache and parameters cache for all registered reports
		if (descriptors != null) {
			for (IReportDescriptor descriptor : descriptors) {
				try {
					// Only descriptors that support data caching have HTML and parameter caches to
					// flush.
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
	 * One leading slash is dropped, e.g. "/a/b" becomes "a/b". A null or empty path is passed on
	 * as given.
	 */
	private URL findFile(String bundle, String path) {
		if (path != null && path.length() > 0 && path.charAt(0) == '/') {
			path = path.substring(1);
		}

		return FileLocator.find(bundle, new Path(path));
	}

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
	 * Looked up in TeamServiceRegistry directly, unlike the services obtained through getService.
	 */
	private final IRepositoryItemService getItemService() {
		return (IRepositoryItemService) TeamServiceRegistry.INSTANCE.getService(IRepositoryItemService.class);
	}

	/**
	 * Comes from TeamServiceRegistry, while getPublicQueryService goes through getService.
	 */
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

	private interface ReportContentResolver {
		public IContent getContent(IReportDescriptor rd);
	}
}
