/*
 * Exposes the reporting and data-warehouse features as a REST-style service whose get and post
 * methods take parameter objects of strings, turn UUID strings into item handles and delegate to
 * the internal report, data-warehouse, process, licence and repository item services. Descriptor
 * results are copied into DTOs before they are returned. Query descriptors can live in a temporary
 * cache as well as in the repository: saveTempReportQueryDescriptor puts them into a lazily
 * created disk-backed DataCache guarded by one lock, and fetchQueryDescriptor looks there before
 * the repository. Rendering a query becomes rendering its report with the query's stored
 * parameters merged under the caller's values, and rendering runs under process advice when the
 * report has a process area.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptorHandle;
import com.ibm.team.reports.common.dto.IReportBaseParameter;
import com.ibm.team.reports.common.dto.IReportParameterGroupValues;
import com.ibm.team.reports.common.dto.IReportParameterValues;
import com.ibm.team.reports.common.internal.dto.DtoFactory;
import com.ibm.team.reports.common.internal.dto.FolderDescriptorDTO;
import com.ibm.team.reports.common.internal.dto.ReportDescriptorDTO;
import com.ibm.team.reports.common.internal.dto.ReportQueryDescriptorDTO;
import com.ibm.team.reports.common.internal.service.IReportRestService;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.reports.service.internal.operations.ReportDisplayOperation;
import com.ibm.team.reports.service.internal.util.DataCache;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Most lookups treat a null UUID string and the literal text "null" as the same "not given" value.
 * Methods that take several optional scopes (owner, project area, folder) pass null for any scope
 * that was left out.
 */
public class ReportRestService extends AbstractService implements IReportRestService {

	/**
	 * Serializable holder for one query descriptor, stored as a cache value. Java serialization is
	 * replaced by a length-prefixed block of UTF-8 XMI bytes written by writeObject and read back
	 * by readObject.
	 */
	public static class ReportQuery implements Serializable {

		private static final long serialVersionUID = 2249191544827506682L;

		private IReportQueryDescriptor descriptor = null;

		public ReportQuery() {
			super();
		}

		public IReportQueryDescriptor getDescriptor() {
			return descriptor;
		}

		/**
		 * Wraps a descriptor so it can be serialized into the temporary query cache.
		 */
		public ReportQuery(IReportQueryDescriptor descriptor) {
			super();

			this.descriptor = descriptor;
		}

		/**
		 * Reads the int length that writeObject wrote. A length of 0 means no bytes follow and the
		 * descriptor stays null. Otherwise exactly that many bytes are parsed as XMI, and the
		 * first IReportQueryDescriptor among the resource's root objects becomes the descriptor,
		 * so the report and folder handles saved after it are skipped here.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			int len = in.readInt();
			if (len == 0)
				return;

			byte[] bytes = new byte[len];
			in.readFully(bytes);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
			XMIResource r = new XMIResourceImpl();
			r.setEncoding("UTF-8"); //$NON-NLS-1$
			r.load(inputStream, new HashMap<Object, Object>());

			for (EObject eObject : r.getContents()) {
				if (eObject instanceof IReportQueryDescriptor) {
					this.descriptor = (IReportQueryDescriptor) eObject;

					break;
				}
			}

			// Clearing the temporary resource's contents detaches the loaded objects from it once
			// the descriptor has been picked out.
			r.getContents().clear();
		}

		/**
		 * With no descriptor nothing at all is written, not even the length int. Otherwise the
		 * descriptor is written as the first root object, followed by its report and folder
		 * handles when present, so the saved XMI holds the objects it refers to.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			if (descriptor == null)
				return;

			XMIResource r = new XMIResourceImpl();
			r.setEncoding("UTF-8"); //$NON-NLS-1$
			r.getContents().add((EObject) descriptor);

			IReportDescriptorHandle report = descriptor.getReport();
			if (report != null) {
				r.getContents().add((EObject) report);
			}
			IFolderDescriptorHandle folder = descriptor.getFolder();
			if (folder != null) {
				r.getContents().add((EObject) folder);
			}

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			r.save(outputStream, new HashMap<Object, Object>());
			byte[] bytes = outputStream.toByteArray();
			// A zero length is written in place of an empty byte block, which readObject takes as
			// "no descriptor".
			if (bytes == null || bytes.length == 0) {
				out.writeInt(0);
			} else {
				out.writeInt(bytes.length);
				out.write(bytes);
			}

			// The resource is only needed to produce the bytes, so its contents are cleared to
			// detach the descriptor and handles from it.
			r.getContents().clear();
		}
	}

	/**
	 * Temporary query descriptors keyed by their item UUID string. It stays null until the first
	 * temporary save, and it is only read or changed while holding lock.
	 */
	private Map<String, ReportQuery> tempReportQueries = null;

	/**
	 * Monitor for every access to tempReportQueries, including its lazy creation.
	 */
	private Object lock = new Object();

	public String[] getAllSnapshotNames() throws TeamRepositoryException {
		return getDataWarehouseService().fetchAllSnapshotNames();
	}

	/**
	 * Returns true only when the licence check passes. A LicenseNotGrantedException becomes false,
	 * while any other TeamRepositoryException from the licence service still reaches the caller.
	 * The two methods after this one follow the same pattern with other licence ids.
	 */
	public boolean getCanDeployQuery() throws TeamRepositoryException {
		try {
			ILicenseService licenseService = getLicenseService();
			licenseService.assertLicense("com.ibm.team.reports.service.query.deployment"); //$NON-NLS-1$
			return true;
		} catch (LicenseNotGrantedException e) {
			return false;
		}
	}

	public boolean getCanManageFolder() throws TeamRepositoryException {
		try {
			ILicenseService licenseService = getLicenseService();
			licenseService.assertLicense("com.ibm.team.reports.service.folder.management"); //$NON-NLS-1$
			return true;
		} catch (LicenseNotGrantedException e) {
			return false;
		}
	}

	public boolean getCanSeeReports() throws TeamRepositoryException {
		try {
			ILicenseService licenseService = getLicenseService();
			licenseService.assertLicense("com.ibm.team.reports.ide.ui.domain.ReportsDomain"); //$NON-NLS-1$
			return true;
		} catch (LicenseNotGrantedException e) {
			return false;
		}
	}

	/**
	 * Both UUIDs are required here: they go straight to UUID.valueOf with no null check. A null
	 * handle from the report service, meaning no default is set, is returned to the caller as
	 * null. Otherwise the full item is fetched and converted together with its engine descriptor.
	 */
	public ReportQueryDescriptorDTO getDefaultQueryDescriptor(ParamsGetDefaultQueryDescriptor params)
			throws TeamRepositoryException {
		IContributorHandle contributor = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID
				.valueOf(params.contributorUUID), null);
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID
				.valueOf(params.projectAreaUUID), null);
		IReportQueryDescriptorHandle queryHandle = getReportService().getDefaultQueryDescriptor(contributor,
				projectArea);
		if (queryHandle == null) {
			return null;
		}
		IReportQueryDescriptor queryDescriptor = (IReportQueryDescriptor) getItemService().fetchItem(queryHandle,
				IRepositoryItemService.COMPLETE);
		return queryDescriptorToDTO(queryDescriptor, true);
	}

	/**
	 * Same flow as the default query lookup, but the default report is chosen by project area
	 * alone.
	 */
	public ReportDescriptorDTO getDefaultReportDescriptor(ParamsGetDefaultReportDescriptor params)
			throws TeamRepositoryException {
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID
				.valueOf(params.projectAreaUUID), null);
		IReportDescriptorHandle reportHandle = getReportService().getDefaultReportDescriptor(projectArea);
		if (reportHandle == null) {
			return null;
		}
		IReportDescriptor reportDescriptor = (IReportDescriptor) getItemService().fetchItem(reportHandle,
				IRepositoryItemService.COMPLETE);
		return reportDescriptorToDTO(reportDescriptor, true);
	}

	/**
	 * The projectAreaUUID null check above makes the later null test always true, so only the
	 * string "null" still produces a null project area handle for the existence check.
	 */
	public boolean getDoesReportDescriptorExist(ParamsDoesReportDescriptorExist params)
			throws TeamRepositoryException {
		if (params.reportId == null) {
			throw new IllegalArgumentException(Messages.getString("ReportRestService.1")); //$NON-NLS-1$
		}

		if (params.projectAreaUUID == null) {
			throw new IllegalArgumentException(Messages.getString("ReportRestService.3")); //$NON-NLS-1$
		}

		IProjectAreaHandle projectArea = null;
		if (params.projectAreaUUID != null && !params.projectAreaUUID.equals("null")) { //$NON-NLS-1$
			projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID
					.valueOf(params.projectAreaUUID), null);
		}

		return getReportService().doesReportDescriptorExist(projectArea, params.reportId);
	}

	/**
	 * The owner UUID is only checked for null here, while project area and parent also treat the
	 * string "null" as absent. When a parent folder is given without an owner, the parent's system
	 * folder decides the owner: a non-shared system folder restricts the fetch to the calling
	 * user's folders, and a shared one or no system folder leaves the owner null.
	 */
	public FolderDescriptorDTO[] getFolderDescriptors(ParamsGetFolderDescriptors params)
			throws TeamRepositoryException {
		IContributorHandle owner = null;
		if (params.ownerUUID != null) {
			owner = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(params.ownerUUID),
					null);
		}
		IProjectAreaHandle projectArea = null;
		if (params.projectAreaUUID != null && !params.projectAreaUUID.equals("null")) { //$NON-NLS-1$
			projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID
					.valueOf(params.projectAreaUUID), null);
		}
		IFolderDescriptorHandle folder = null;
		if (params.parentUUID != null && !params.parentUUID.equals("null")) { //$NON-NLS-1$
			folder = (IFolderDescriptorHandle) IFolderDescriptor.ITEM_TYPE.createItemHandle(UUID
					.valueOf(params.parentUUID), null);
			if (owner == null) {
				IFolderDescriptor systemFolder = getReportService().getSystemFolder(folder);
				if (systemFolder != null) {
					if (!systemFolder.isShared()) {
						owner = getAuthenticatedContributor();
					}
				}
			}
		}

		// A null is passed for the fourth argument, and params.flags are forwarded unchanged.
		IFolderDescriptor[] descriptors = getReportService().fetchFolderDescriptors(owner, projectArea, null, folder,
				params.flags);
		List<FolderDescriptorDTO> dtos = new LinkedList<FolderDescriptorDTO>();
		for (int i = 0; i < descriptors.length; i++) {
			dtos.add(folderDescriptorToDTO(descriptors[i]));
		}
		return dtos.toArray(new FolderDescriptorDTO[dtos.size()]);
	}

	public boolean getIsDWAdmin() throws TeamRepositoryException {
		return getReportService().isDWAdmin();
	}

	/**
	 * The report is resolved from either a report UUID (which then needs a project area) or a
	 * query UUID. An unresolved report raises an IllegalArgumentException carrying the requested
	 * report UUID.
	 */
	public IReportParameterGroupValues getParameterGroupValues(ParamsGetParameterGroupValues params)
			throws TeamRepositoryException {
		IReportDescriptor reportDescriptor = getReportDescriptorFromUUID(params.projectAreaUUID, params.reportUUID,
				params.queryUUID);
		if (reportDescriptor == null) {
			throw new IllegalArgumentException(Messages.getString("ReportRestService.2") + ' ' + params.reportUUID); //$NON-NLS-1$
		}
		return getReportService().getParameterGroupValues(reportDescriptor, params.groupName, params.showArchived);
	}

	/**
	 * Resolves the report as getParameterGroupValues does and asks for the values of one named
	 * parameter. The last two arguments are passed as null.
	 */
	public IReportParameterValues getParameterValues(ParamsGetParameterValues params)
			throws TeamRepositoryException {
		IReportDescriptor reportDescriptor = getReportDescriptorFromUUID(params.projectAreaUUID, params.reportUUID,
				params.queryUUID);
		if (reportDescriptor == null) {
			throw new IllegalArgumentException(Messages.getString("ReportRestService.2") + ' ' + params.reportUUID); //$NON-NLS-1$
		}
		return getReportService().getParameterValues(reportDescriptor, params.parameter, params.showArchived, null, null);
	}

	/**
	 * Builds the list from two fetches. The first uses the owner, which defaults to the
	 * authenticated contributor when none is given, with 4 OR'd into the caller's flags. The
	 * second uses no owner with 1 OR'd in. Private results come first in the returned array, then
	 * shared ones. Nothing here removes a descriptor that both fetches return.
	 */
	public ReportDescriptorDTO[] getReportDescriptors(ParamsGetReportDescriptors params)
			throws TeamRepositoryException {
		IContributorHandle owner = null;
		if (params.ownerUUID != null && !params.ownerUUID.equals("null")) { //$NON-NLS-1$
			owner = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(params.ownerUUID),
					null);
		} else {
			owner = getAuthenticatedContributor();
		}
		IProjectAreaHandle projectArea = null;
		if (params.projectAreaUUID != null && !params.projectAreaUUID.equals("null")) { //$NON-NLS-1$
			projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID
					.valueOf(params.projectAreaUUID), null);
		}

		// An empty parameters array is turned into null, so an empty filter is passed on the same
		// way as no filter.
		String[] parameters = null;
		if (params.parameters != null && params.parameters.length > 0) {
			parameters = params.parameters;
		}

		IReportDescriptor[] privateDescriptors = getReportService().fetchReportDescriptors(owner, projectArea, null,
				null, parameters, 4 | params.flags);
		IReportDescriptor[] sharedDescriptors = getReportService().fetchReportDescriptors(null, projectArea, null,
				null, parameters, 1 | params.flags);
		List<ReportDescriptorDTO> dtos = new LinkedList<ReportDescriptorDTO>();
		// The engine descriptor is left out of list entries, so no engine lookup is done for each
		// item.
		for (int i = 0; i < privateDescriptors.length; i++) {
			dtos.add(reportDescriptorToDTO(privateDescriptors[i], false));
		}
		for (int i = 0; i < sharedDescriptors.length; i++) {
			dtos.add(reportDescriptorToDTO(sharedDescriptors[i], false));
		}
		return dtos.toArray(new ReportDescriptorDTO[dtos.size()]);
	}

	/**
	 * A report that cannot be resolved is not checked here before it is passed to the DTO
	 * conversion.
	 */
	public ReportDescriptorDTO getReportDescriptor(ParamsGetReportDescriptor params)
			throws TeamRepositoryException {
		return reportDescriptorToDTO(getReportDescriptorFromUUID(params.projectAreaUUID, params.reportUUID,
				params.queryUUID), true);
	}

	/**
	 * The query UUID may name a temporary query as well as a saved one, since fetchQueryDescriptor
	 * looks in the temporary cache first.
	 */
	public ReportQueryDescriptorDTO getQueryDescriptor(ParamsGetQueryDescriptor params)
			throws TeamRepositoryException {
		IReportQueryDescriptor descriptor = fetchQueryDescriptor(params.queryUUID);
		return queryDescriptorToDTO(descriptor, true);
	}

	/**
	 * Owner, project area and folder are resolved as in getFolderDescriptors, including the rule
	 * that a folder under a non-shared system folder limits results to the calling user when no
	 * owner is given.
	 */
	public ReportQueryDescriptorDTO[] getQueryDescriptors(ParamsGetQueryDescriptors params)
			throws TeamRepositoryException {
		IContributorHandle owner = null;
		if (params.ownerUUID != null && !params.ownerUUID.equals("null")) { //$NON-NLS-1$
			owner = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(params.ownerUUID),
					null);
		}
		IProjectAreaHandle projectArea = null;
		if (params.projectAreaUUID != null && !params.projectAreaUUID.equals("null")) { //$NON-NLS-1$
			projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID
					.valueOf(params.projectAreaUUID), null);
		}
		IFolderDescriptorHandle folder = null;
		if (params.folderUUID != null && !params.folderUUID.equals("null")) { //$NON-NLS-1$
			folder = (IFolderDescriptorHandle) IFolderDescriptor.ITEM_TYPE.createItemHandle(UUID
					.valueOf(params.folderUUID), null);
			if (owner == null) {
				IFolderDescriptor systemFolder = getReportService().getSystemFolder(folder);
				if (systemFolder != null) {
					if (!systemFolder.isShared()) {
						owner = getAuthenticatedContributor();
					}
				}
			}
		}

		IReportQueryDescriptor[] descriptors = getReportService().fetchQueryDescriptors(owner, projectArea,
				null, null, folder, params.flags);
		List<ReportQueryDescriptorDTO> dtos = new LinkedList<ReportQueryDescriptorDTO>();
		for (int i = 0; i < descriptors.length; i++) {
			dtos.add(queryDescriptorToDTO(descriptors[i], false));
		}
		return dtos.toArray(new ReportQueryDescriptorDTO[dtos.size()]);
	}

	/**
	 * Delegates with whatever getReportDescriptorFromUUID returns, with no null check of its own.
	 */
	public IReportBaseParameter[] getParameters(ParamsGetParameters params)
			throws TeamRepositoryException {
		IReportDescriptor reportDescriptor = getReportDescriptorFromUUID(params.projectAreaUUID, params.reportUUID,
				params.queryUUID);
		return getReportService().getParameters(reportDescriptor);
	}

	/**
	 * Rendering a query is rendering its report. The query's report UUID, display flags and URLs
	 * are copied into report-render parameters, and the query's stored parameters are merged in
	 * under the caller's.
	 */
	public String getRenderedQuery(ParamsGetRenderedQuery params) throws TeamRepositoryException {
		ParamsGetRenderedReport reportParams = new ParamsGetRenderedReport();
		reportParams.getCached = params.getCached;
		reportParams.showArchived = params.showArchived;
		reportParams.urlPrefix = params.urlPrefix;
		reportParams.serverURL = params.serverURL;

		IReportQueryDescriptor queryDescriptor = fetchQueryDescriptor(params.queryUUID);
		reportParams.reportUUID = queryDescriptor.getReport().getItemId().getUuidValue();

		// When a project area is given and differs from the one the report belongs to, the lookup
		// is redirected. The report's id replaces its UUID and the requested project area is
		// passed along, so fetchReportDescriptor resolves the matching report in that area. A null
		// or empty projectAreaUUID leaves the report-render projectAreaUUID unset.
		if (params.projectAreaUUID != null && params.projectAreaUUID.length() > 0) {
			IReportDescriptor reportDescriptor = (IReportDescriptor) getItemService().fetchItem(
					queryDescriptor.getReport(), IRepositoryItemService.COMPLETE);
			if (!params.projectAreaUUID.equals(reportDescriptor.getProjectArea().getItemId().getUuidValue())) {
				reportParams.projectAreaUUID = params.projectAreaUUID;
				// find the id of the report in the project area
				reportParams.reportUUID = reportDescriptor.getId();
			}
		}

		// For example, caller names [a,b] with values [1,2] and query parameters {b=9,c=3} give
		// names a,b,c and values 1,2,3: the caller's b wins, and c comes from the query.
		List<String> parameterNames = new LinkedList<String>();
		List<String> parameterValues = new LinkedList<String>();
		mergeParameters(params.parameterName, params.parameterValue, parameterNames, parameterValues, queryDescriptor);
		reportParams.parameterName = parameterNames.toArray(new String[parameterNames.size()]);
		reportParams.parameterValue = parameterValues.toArray(new String[parameterValues.size()]);

		// reportParams gets no queryUUID, so getRenderedReport does not merge the query parameters
		// a second time.
		return getRenderedReport(reportParams);
	}

	/**
	 * Fetches the report by project area and report UUID or id, and fails with
	 * IllegalArgumentException when it is not found. A null process-area handle makes the report
	 * render directly. Otherwise the process area is fetched in full so the render can be wrapped
	 * in a process operation.
	 */
	public String getRenderedReport(ParamsGetRenderedReport params) throws TeamRepositoryException {
		IReportDescriptor reportDescriptor = getReportService().fetchReportDescriptor(params.projectAreaUUID,
				params.reportUUID);
		if (reportDescriptor == null) {
			throw new IllegalArgumentException(Messages.getString("ReportRestService.2") + ' ' + params.reportUUID); //$NON-NLS-1$
		}

		IProcessAreaHandle processAreaHandle = reportDescriptor.getProcessArea();
		final IProcessArea processArea;
		if (processAreaHandle == null) {
			processArea = null;
		} else {
			processArea = (IProcessArea) getItemService().fetchItem(processAreaHandle,
					IRepositoryItemService.COMPLETE);
		}

		String[] parameterName = params.parameterName;
		String[] parameterValue = params.parameterValue;

		// A non-empty queryUUID adds that query's stored parameters for every name the caller did
		// not supply.
		if (params.queryUUID != null && params.queryUUID.length() > 0) {
			IReportQueryDescriptor queryDescriptor = fetchQueryDescriptor(params.queryUUID);

			List<String> parameterNames = new LinkedList<String>();
			List<String> parameterValues = new LinkedList<String>();
			mergeParameters(parameterName, parameterValue, parameterNames, parameterValues, queryDescriptor);
			parameterName = parameterNames.toArray(new String[parameterNames.size()]);
			parameterValue = parameterValues.toArray(new String[parameterValues.size()]);
		}

		// Later duplicates of a name overwrite earlier ones in this map, and surplus entries in
		// the longer of the two arrays are ignored.
		final Map<String, String> parameters = new HashMap<String, String>();
		fillParamsMap(parameterName, parameterValue, parameters);

		if (processArea == null) {
			return getReportService().getRenderedReport(reportDescriptor, parameters, params.showArchived,
					params.getCached, false, params.urlPrefix, params.serverURL, null);
		}

		// With a process area, the render runs inside a ReportDisplayOperation. The operation is
		// first passed to the server process's advise, and only after that returns is run called
		// directly with a null configuration. The rendered text is captured in the operation's
		// result field, because run itself returns no report text.
		IServerProcess serverProcess = getProcessService().getServerProcess(processArea);

		ReportDisplayOperation op = new ReportDisplayOperation(processArea) {
			private String result = null;

			public String getResult() {
				return result;
			}

			public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
					throws TeamRepositoryException {
				result = getReportService().getRenderedReport(reportDescriptor, parameters, params.showArchived,
						params.getCached, false, params.urlPrefix, params.serverURL, null);
				return null;
			}
		};
		serverProcess.advise(op);

		op.run(null, new NullProgressMonitor());
		return op.getResult();
	}

	/**
	 * Renders a report identified by bundle and path, not by a descriptor, so no query merge or
	 * process advice is involved. The name and value arrays must be non-null, since fillParamsMap
	 * reads their lengths.
	 */
	public String getRenderedReportFromBundle(ParamsGetRenderedReportFromBundle params)
			throws TeamRepositoryException {
		String[] parameterName = params.parameterName;
		String[] parameterValue = params.parameterValue;

		Map<String, String> parameters = new HashMap<String, String>();
		fillParamsMap(parameterName, parameterValue, parameters);

		return getReportService().getRenderedReportFromBundle(params.bundle, params.path, parameters,
				params.showArchived, params.urlPrefix, params.serverURL);
	}

	/**
	 * Same scope resolution as getFolderDescriptors, but only root folders are fetched, so there
	 * is no parent or system-folder owner rule.
	 */
	public FolderDescriptorDTO[] getRootFolderDescriptors(ParamsGetRootFolderDescriptors params)
			throws TeamRepositoryException {
		IContributorHandle owner = null;
		if (params.ownerUUID != null) {
			owner = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(params.ownerUUID),
					null);
		}
		IProjectAreaHandle projectArea = null;
		if (params.projectAreaUUID != null && !params.projectAreaUUID.equals("null")) { //$NON-NLS-1$
			projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID
					.valueOf(params.projectAreaUUID), null);
		}

		IFolderDescriptor[] descriptors = getReportService().fetchRootFolderDescriptors(owner, projectArea, null,
				params.flags);
		List<FolderDescriptorDTO> dtos = new LinkedList<FolderDescriptorDTO>();
		for (int i = 0; i < descriptors.length; i++) {
			dtos.add(folderDescriptorToDTO(descriptors[i]));
		}
		return dtos.toArray(new FolderDescriptorDTO[dtos.size()]);
	}

	public ISnapshotDescriptor getSnapshotDescriptor(ParamsSnapshotName params)
			throws TeamRepositoryException {
		return getDataWarehouseService().fetchSnapshotDescriptorByName(params.snapshotName);
	}

	/**
	 * Passes no owner, project area or third argument, and the constant 8 as flags.
	 */
	public FolderDescriptorDTO[] getSystemRootFolderDescriptors() throws TeamRepositoryException {
		IFolderDescriptor[] descriptors = getReportService().fetchRootFolderDescriptors(null, null, null, 8);
		List<FolderDescriptorDTO> dtos = new LinkedList<FolderDescriptorDTO>();
		for (int i = 0; i < descriptors.length; i++) {
			dtos.add(folderDescriptorToDTO(descriptors[i]));
		}
		return dtos.toArray(new FolderDescriptorDTO[dtos.size()]);
	}

	/**
	 * Returns one UUID string per project area that contains a report with the given id, in the
	 * order the report service returns them. An empty result gives an empty array.
	 */
	public String[] getContainingProjectAreaItemIds(ParamsGetProjectAreaItemIds params)
			throws TeamRepositoryException {
		if (params.reportId == null) {
			throw new IllegalArgumentException(Messages.getString("ReportRestService.1")); //$NON-NLS-1$
		}

		IProjectAreaHandle[] projectAreas = getReportService().fetchContainingProjectAreas(params.reportId);
		String[] itemIds = new String[projectAreas.length];
		int index = 0;
		for (IProjectAreaHandle projectArea : projectAreas) {
			itemIds[index] = projectArea.getItemId().getUuidValue();
			index++;
		}
		return itemIds;
	}

	/**
	 * The post variants here and below take the same parameters as their get counterparts and
	 * delegate to them unchanged.
	 */
	public String postRenderQuery(ParamsGetRenderedQuery params) throws TeamRepositoryException {
		return getRenderedQuery(params);
	}

	public String postRenderReport(ParamsGetRenderedReport params) throws TeamRepositoryException {
		return getRenderedReport(params);
	}

	public String postRenderReportFromBundle(ParamsGetRenderedReportFromBundle params)
			throws TeamRepositoryException {
		return getRenderedReportFromBundle(params);
	}

	public void postCreateAllSnapshotSchemas() throws TeamRepositoryException {
		getInternalDataWarehouseService().createAllSnapshotSchemas();
	}

	public void postCreateSnapshotSchema(ParamsSnapshotName params)
			throws TeamRepositoryException {
		getInternalDataWarehouseService().createSnapshotSchema(params.snapshotName);
	}

	public void postDeleteFolderDescriptor(ParamsDeleteFolderDescriptor params)
			throws TeamRepositoryException {
		if (params.folderUUID == null) {
			throw new IllegalArgumentException(Messages.getString("ReportRestService.10")); //$NON-NLS-1$
		}

		IFolderDescriptorHandle descriptor = (IFolderDescriptorHandle) IFolderDescriptor.ITEM_TYPE
				.createItemHandle(UUID.valueOf(params.folderUUID), null);
		getReportService().deleteFolderDescriptor(descriptor);
	}

	/**
	 * The query is first resolved from the temporary cache or the repository, and is always
	 * removed from the temporary cache. With onlyIfInTempStorage set, that removal is the whole
	 * delete. Otherwise the saved item is deleted as well, using the quick path when its report is
	 * a micro report.
	 */
	public void postDeleteQueryDescriptor(ParamsDeleteQueryDescriptor params)
			throws TeamRepositoryException {
		if (params.queryUUID == null) {
			throw new IllegalArgumentException(Messages.getString("ReportRestService.11")); //$NON-NLS-1$
		}

		IReportQueryDescriptor queryDescriptor = fetchQueryDescriptor(params.queryUUID);

		deleteTempReportQueryDescriptor(queryDescriptor);
		if (!params.onlyIfInTempStorage) {
			IReportDescriptor reportDescriptor = (IReportDescriptor) getItemService().fetchItem(
					queryDescriptor.getReport(), IRepositoryItemService.COMPLETE);
			if (reportDescriptor.isMicro()) {
				getReportService().quickDeleteQueryDescriptor(queryDescriptor);
			} else {
				getReportService().deleteQueryDescriptor(queryDescriptor);
			}
		}
	}

	public void postExportAllSnapshotData(ParamsExportAllSnapshotData params)
			throws TeamRepositoryException {
		getInternalDataWarehouseService().exportAllSnapshotData(params.filePath, params.recordCount);
	}

	public void postExportSnapshotData(ParamsExportSnapshotData params)
			throws TeamRepositoryException {
		getInternalDataWarehouseService().exportSnapshotData(params.snapshotName, params.filePath,
				params.recordCount);
	}

	public void postImportSnapshotData(ParamsImportSnapshotData params)
			throws TeamRepositoryException {
		getInternalDataWarehouseService().importSnapshotData(params.filePath, params.recordCount);
	}

	/**
	 * Both the name and the folder UUID must be non-empty. The folder is fetched in full, and a
	 * working copy is renamed and saved.
	 */
	public void postRenameFolderDescriptor(ParamsRenameFolderDescriptor params)
			throws TeamRepositoryException {
		if (params.name == null || params.name.length() == 0) {
			throw new IllegalArgumentException();
		}
		if (params.folderUUID == null || params.folderUUID.length() == 0) {
			throw new IllegalArgumentException();
		}

		IFolderDescriptor folderDescriptor = (IFolderDescriptor) getItemService().fetchItem(
				IFolderDescriptor.ITEM_TYPE.createItemHandle(UUID.valueOf(params.folderUUID), null),
				IRepositoryItemService.COMPLETE).getWorkingCopy();
		folderDescriptor.setName(params.name);
		getReportService().saveFolderDescriptor(folderDescriptor);
	}

	/**
	 * Same checks as folder renaming. The query may come from the temporary cache, but the renamed
	 * copy is always saved through the report service with false as the second argument.
	 */
	public void postRenameQueryDescriptor(ParamsRenameQueryDescriptor params)
			throws TeamRepositoryException {
		if (params.name == null || params.name.length() == 0) {
			throw new IllegalArgumentException();
		}
		if (params.queryUUID == null || params.queryUUID.length() == 0) {
			throw new IllegalArgumentException();
		}

		IReportQueryDescriptor queryDescriptor = (IReportQueryDescriptor) fetchQueryDescriptor(params.queryUUID)
				.getWorkingCopy();
		queryDescriptor.setName(params.name);
		getReportService().saveQueryDescriptor(queryDescriptor, false);
	}

	/**
	 * An empty or null folder UUID creates a new folder, and any other value edits a working copy
	 * of the existing one. The name is required, while description and parent are optional. An
	 * existing owner is kept, and only an ownerless descriptor gets the calling user as owner.
	 */
	public void postSaveFolderDescriptor(ParamsSaveFolderDescriptor params)
			throws TeamRepositoryException {
		if (params.name == null || params.name.length() == 0) {
			throw new IllegalArgumentException();
		}

		IFolderDescriptor descriptor;
		if (params.folderUUID != null && params.folderUUID.length() != 0) {
			descriptor = (IFolderDescriptor) getItemService().fetchItem(
					IFolderDescriptor.ITEM_TYPE.createItemHandle(UUID.valueOf(params.folderUUID), null),
					IRepositoryItemService.COMPLETE).getWorkingCopy();
		} else {
			descriptor = (IFolderDescriptor) IFolderDescriptor.ITEM_TYPE.createItem();
		}

		descriptor.setName(params.name);
		descriptor.setDescription(params.description);
		IContributorHandle owner = descriptor.getOwner();
		if (owner == null) {
			owner = getAuthenticatedContributor();
		}

		// The process-area UUID is tried as a team area first, fetching only its name and project
		// area. If no team area has that UUID, the same UUID is used as a project area, which then
		// serves as both the project area and the process area of the folder.
		if (params.processAreaUUID != null) {
			try {
				ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE
						.createItemHandle(UUID.valueOf(params.processAreaUUID), null);
				ITeamArea teamArea = (ITeamArea) getItemService().fetchItem(teamAreaHandle,
						new String[] { "name", "projectArea" }); //$NON-NLS-1$ //$NON-NLS-2$
				descriptor.setup(teamArea.getProjectArea(), teamAreaHandle, owner, params.shared);
			} catch (ItemNotFoundException e) {
				IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
						.createItemHandle(UUID.valueOf(params.processAreaUUID), null);
				descriptor.setup(projectAreaHandle, projectAreaHandle, owner, params.shared);
			}
		} else {
			descriptor.setup(null, null, owner, params.shared);
		}

		// The parent is only set when given, so saving an existing folder without a parent UUID
		// keeps its current parent.
		if (params.parentUUID != null && params.parentUUID.length() != 0) {
			descriptor.setParent((IFolderDescriptorHandle) IFolderDescriptor.ITEM_TYPE.createItemHandle(UUID
					.valueOf(params.parentUUID), null));
		}

		getReportService().saveFolderDescriptor(descriptor);
	}

	/**
	 * The name and value arrays must be both null or both present with equal lengths. At least one
	 * of queryUUID and reportUUID must be non-empty: a query UUID edits a working copy of that
	 * query, and otherwise a new query descriptor is created.
	 */
	public String postSaveQueryDescriptor(ParamsSaveQueryDescriptor params)
			throws TeamRepositoryException {
		if (params.parameterName == null || params.parameterValue == null) {
			if (params.parameterName != params.parameterValue) {
				throw new IllegalArgumentException();
			}
		} else {
			if (params.parameterName.length != params.parameterValue.length) {
				throw new IllegalArgumentException();
			}
		}

		if ((params.queryUUID == null || params.queryUUID.length() == 0)
				&& (params.reportUUID == null || params.reportUUID.length() == 0)) {
			throw new IllegalArgumentException();
		}

		IReportQueryDescriptor queryDescriptor;
		if (params.queryUUID != null && params.queryUUID.length() != 0) {
			queryDescriptor = (IReportQueryDescriptor) fetchQueryDescriptor(params.queryUUID)
					.getWorkingCopy();
		} else {
			queryDescriptor = (IReportQueryDescriptor) IReportQueryDescriptor.ITEM_TYPE.createItem();
		}

		IReportDescriptor reportDescriptor;
		IInternalReportService service = getReportService();

		// A report UUID re-points the query at that report, looked up in the given project area.
		// Without one, the query keeps its current report, which is fetched in full so its micro
		// flag can be checked below.
		if (params.reportUUID != null && params.reportUUID.length() > 0) {
			reportDescriptor = service.fetchReportDescriptor(params.projectAreaUUID, params.reportUUID);
			queryDescriptor.setReport((IReportDescriptorHandle) reportDescriptor.getItemHandle());
		} else {
			reportDescriptor = (IReportDescriptor) getItemService().fetchItem(queryDescriptor.getReport(),
					IRepositoryItemService.COMPLETE);
		}

		// Empty or null name, description and folder leave the existing values in place, so they
		// can be updated separately.
		if (params.name != null && params.name.length() > 0) {
			queryDescriptor.setName(params.name);
		}
		if (params.description != null && params.description.length() > 0) {
			queryDescriptor.setDescription(params.description);
		}

		if (params.folderUUID != null && params.folderUUID.length() > 0) {
			queryDescriptor.setFolder((IFolderDescriptorHandle) IFolderDescriptor.ITEM_TYPE
					.createItemHandle(UUID.valueOf(params.folderUUID), null));
		}

		// Unless ignoreParameters is set, the given parameters fully replace the stored ones: the
		// map is cleared before it is refilled.
		if (!params.ignoreParameters && params.parameterName != null && params.parameterValue != null) {
			Map<String, String> map = queryDescriptor.getParameters();
			map.clear();

			fillParamsMap(params.parameterName, params.parameterValue, map);
		}

		// keepInTempStorage saves the query only in the temporary cache. Any other save first
		// drops the temporary copy, so later lookups reach the repository item, then persists
		// through the quick path for micro reports or the normal path otherwise.
		if (params.keepInTempStorage) {
			saveTempReportQueryDescriptor(queryDescriptor);
		} else {
			deleteTempReportQueryDescriptor(queryDescriptor);

			if (reportDescriptor.isMicro()) {
				service.quickSaveQueryDescriptor(queryDescriptor, params.sharedIfNullFolder);
			} else {
				service.saveQueryDescriptor(queryDescriptor, params.sharedIfNullFolder);
			}
		}

		// The returned UUID is the key for later calls, whether the query went to the temporary
		// cache or to the repository.
		return queryDescriptor.getItemId().getUuidValue();
	}

	/**
	 * Sets the default for the calling user, not for any contributor named in the parameters.
	 */
	public void postSetDefaultQueryDescriptor(ParamsSetDefaultQueryDescriptor params)
			throws TeamRepositoryException {
		IContributorHandle contributor = getAuthenticatedContributor();
		IReportQueryDescriptorHandle query = (IReportQueryDescriptorHandle) IReportQueryDescriptor.ITEM_TYPE
				.createItemHandle(UUID.valueOf(params.queryUUID), null);
		getReportService().setDefaultQueryDescriptor(contributor, query);
	}

	public void postUpdateAllSnapshotData() throws TeamRepositoryException {
		getInternalDataWarehouseService().updateAllSnapshotData();
	}

	/**
	 * This method and postFlushParameterValues make the same single call.
	 */
	public void postUpdateParameterValues() throws TeamRepositoryException {
		getReportService().flushAllParameterValues();
	}

	public void postFlushParameterValues() throws TeamRepositoryException {
		getReportService().flushAllParameterValues();
	}

	public void postUpdateSnapshotData(ParamsSnapshotName params)
			throws TeamRepositoryException {
		getInternalDataWarehouseService().updateSnapshotData(params.snapshotName);
	}

	/**
	 * Creates a new temporary query that renders either a report or an existing query with the
	 * given parameters, and returns its UUID for later rendering or saving. Exactly paired,
	 * non-null name and value arrays are required. reportUUID takes precedence over queryUUID when
	 * both are given.
	 */
	public String postSaveQueryParameters(ParamsSaveQueryParameters params)
			throws TeamRepositoryException {
		if ((params.reportUUID == null || params.reportUUID.length() == 0)
				&& (params.queryUUID == null || params.queryUUID.length() == 0)) {
			throw new IllegalArgumentException();
		}

		if (params.parameterName == null || params.parameterValue == null) {
			throw new IllegalArgumentException();
		}

		if (params.parameterName.length != params.parameterValue.length) {
			throw new IllegalArgumentException();
		}

		IReportDescriptorHandle reportDescriptorHandle = null;
		String name = null;
		List<String> parameterNames = new LinkedList<String>();
		List<String> parameterValues = new LinkedList<String>();
		if (params.reportUUID != null && params.reportUUID.length() != 0) {
			reportDescriptorHandle = (IReportDescriptorHandle) IReportDescriptor.ITEM_TYPE
					.createItemHandle(UUID.valueOf(params.reportUUID), null);
			IReportDescriptor reportDescriptor = (IReportDescriptor) getItemService().fetchItem(
					reportDescriptorHandle, IRepositoryItemService.COMPLETE);
			name = reportDescriptor.getName();

			// With a report as the source, only the supplied parameters are used. With a query,
			// its stored parameters fill in any names not supplied, as in the example in
			// getRenderedQuery.
			mergeParameters(params.parameterName, params.parameterValue, parameterNames, parameterValues, null);
		} else {
			IReportQueryDescriptor queryDescriptor = fetchQueryDescriptor(params.queryUUID);
			reportDescriptorHandle = queryDescriptor.getReport();
			name = queryDescriptor.getName();

			mergeParameters(params.parameterName, params.parameterValue, parameterNames, parameterValues,
					queryDescriptor);
		}

		// A fresh descriptor is always created, so the source query itself is never changed. It
		// takes the source's name and report, holds only in-memory state, and is stored solely in
		// the temporary cache.
		IReportQueryDescriptor queryDescriptor = (IReportQueryDescriptor) IReportQueryDescriptor.ITEM_TYPE
				.createItem();
		queryDescriptor.setName(name);
		queryDescriptor.setReport(reportDescriptorHandle);

		fillParamsMap(parameterNames, parameterValues, queryDescriptor.getParameters());
		saveTempReportQueryDescriptor(queryDescriptor);

		return queryDescriptor.getItemId().getUuidValue();
	}

	protected void activate() {
		super.activate();
	}

	protected void deactivate() {
		super.deactivate();
	}

	/**
	 * Pairs names and values by index up to the shorter array, for example names [a,b,c] with
	 * values [1,2] gives {a=1,b=2}. A repeated name keeps its last value. Null arrays are not
	 * accepted.
	 */
	private void fillParamsMap(String[] parameterName, String[] parameterValue, Map<String, String> map) {
		for (int i = 0; i < parameterName.length && i < parameterValue.length; i++) {
			map.put(parameterName[i], parameterValue[i]);
		}
	}

	/**
	 * List form of the pairing above: it stops when either iterator runs out, and later duplicates
	 * overwrite earlier ones.
	 */
	private void fillParamsMap(List<String> parameterName, List<String> parameterValue, Map<String, String> map) {
		Iterator<String> i = parameterName.iterator();
		Iterator<String> j = parameterValue.iterator();
		while (i.hasNext() && j.hasNext()) {
			map.put(i.next(), j.next());
		}
	}

	/**
	 * Appends the source pairs to the target lists in order, then appends each query parameter
	 * whose name was not among them, so caller values override stored ones. The source pairs are
	 * used only when both arrays are non-empty and of equal length, and otherwise they are all
	 * dropped without error. A null query descriptor adds nothing from storage. Stored parameters
	 * follow the query map's iteration order.
	 */
	private void mergeParameters(String[] sourceParameterNames, String[] sourceParameterValues,
			List<String> targetParameterNames, List<String> targetParameterValues,
			IReportQueryDescriptor queryDescriptor) {
		Set<String> dynamicParameterNames = new HashSet<String>();
		if (sourceParameterNames != null && sourceParameterNames.length > 0) {
			if (sourceParameterValues != null && sourceParameterValues.length > 0) {
				if (sourceParameterNames.length == sourceParameterValues.length) {
					for (int i = 0; i < sourceParameterNames.length; i++) {
						String dynamicParamName = sourceParameterNames[i];
						String dynamicParamValue = sourceParameterValues[i];

						targetParameterNames.add(dynamicParamName);
						targetParameterValues.add(dynamicParamValue);
						dynamicParameterNames.add(dynamicParamName);
					}
				}
			}
		}

		if (queryDescriptor == null)
			return;

		for (Map.Entry<String, String> e : queryDescriptor.getParameters().entrySet()) {
			String name = e.getKey();
			String value = e.getValue();

			if (!dynamicParameterNames.contains(name)) {
				targetParameterNames.add(name);
				targetParameterValues.add(value);
			}
		}
	}

	/**
	 * Process area and parent UUIDs are only set when present, so root folders and folders without
	 * a process area leave those DTO fields unset.
	 */
	private FolderDescriptorDTO folderDescriptorToDTO(IFolderDescriptor descriptor) {
		FolderDescriptorDTO result = DtoFactory.eINSTANCE.createFolderDescriptorDTO();
		result.setFolderUUID(descriptor.getItemId().getUuidValue());
		result.setName(descriptor.getName());
		result.setDescription(descriptor.getDescription());
		result.setShared(descriptor.isShared());
		result.setSystem(descriptor.isSystem());
		if (descriptor.getProcessArea() != null) {
			result.setProcessAreaUUID(descriptor.getProcessArea().getItemId().getUuidValue());
		}
		if (descriptor.getParent() != null) {
			result.setParentUUID(descriptor.getParent().getItemId().getUuidValue());
		}
		return result;
	}

	/**
	 * Names and values are written as two parallel lists in the order of the parameter map's key
	 * set. With includeEngine set, the query's report is fetched in full to look up its engine
	 * descriptor, which costs an extra repository fetch for each conversion.
	 */
	private ReportQueryDescriptorDTO queryDescriptorToDTO(IReportQueryDescriptor descriptor,
			boolean includeEngine) throws TeamRepositoryException {
		ReportQueryDescriptorDTO result = DtoFactory.eINSTANCE.createReportQueryDescriptorDTO();
		result.setQueryUUID(descriptor.getItemId().getUuidValue());
		result.setName(descriptor.getName());
		result.setDescription(descriptor.getDescription());
		result.setReportUUID(descriptor.getReport().getItemId().getUuidValue());
		if (descriptor.getFolder() != null) {
			result.setFolderUUID(descriptor.getFolder().getItemId().getUuidValue());
		}
		for (Iterator<String> it = descriptor.getParameters().keySet().iterator(); it.hasNext();) {
			String next = it.next();
			result.getParameterNames().add(next);
			result.getParameterValues().add(descriptor.getParameters().get(next));
		}
		if (includeEngine) {
			result.setEngine(getReportService().getReportEngineDescriptor(
					(IReportDescriptor) getItemService().fetchItem(descriptor.getReport(),
							IRepositoryItemService.COMPLETE)));
		}
		return result;
	}

	/**
	 * Copies identity, id, name, description and shared flag. The engine descriptor is only looked
	 * up when includeEngine is set.
	 */
	private ReportDescriptorDTO reportDescriptorToDTO(IReportDescriptor descriptor, boolean includeEngine)
			throws TeamRepositoryException {
		ReportDescriptorDTO result = DtoFactory.eINSTANCE.createReportDescriptorDTO();
		result.setReportUUID(descriptor.getItemId().getUuidValue());
		result.setName(descriptor.getName());
		result.setReportId(descriptor.getId());
		result.setDescription(descriptor.getDescription());
		result.setShared(descriptor.isShared());
		if (includeEngine) {
			result.setEngine(getReportService().getReportEngineDescriptor(descriptor));
		}
		return result;
	}

	/**
	 * A non-empty reportUUID takes precedence and requires a projectAreaUUID. It is resolved by
	 * the report service and may come back null, which some callers check. Otherwise the query
	 * UUID is resolved from the temporary cache or the repository, and its report is fetched in
	 * full. Both UUIDs empty raises IllegalArgumentException.
	 */
	private IReportDescriptor getReportDescriptorFromUUID(String projectAreaUUID, String reportUUID,
			String queryUUID) throws TeamRepositoryException {
		if ((reportUUID == null || reportUUID.length() == 0) && (queryUUID == null || queryUUID.length() == 0)) {
			throw new IllegalArgumentException();
		}
		IReportDescriptor reportDescriptor;
		if (reportUUID != null && reportUUID.length() != 0) {
			if (projectAreaUUID == null) {
				throw new IllegalArgumentException();
			}
			reportDescriptor = getReportService().fetchReportDescriptor(projectAreaUUID, reportUUID);
		} else {
			IReportQueryDescriptor queryDescriptor = fetchQueryDescriptor(queryUUID);
			reportDescriptor = (IReportDescriptor) getItemService().fetchItem(queryDescriptor.getReport(),
					IRepositoryItemService.COMPLETE);
		}
		return reportDescriptor;
	}

	/**
	 * The cache is created on first use in a fresh "cache" temp file inside the report service's
	 * temp folder. An IOException there is rethrown as a TeamRepositoryException. The put replaces
	 * any earlier entry with the same item UUID.
	 */
	private void saveTempReportQueryDescriptor(IReportQueryDescriptor descriptor)
			throws TeamRepositoryException {
		synchronized (lock) {
			String tempFolder = getReportService().getTempFolder();
			if (tempReportQueries == null) {
				try {
					tempReportQueries = new DataCache<String, ReportQuery>(File.createTempFile("cache", null, new File(tempFolder))); //$NON-NLS-1$
				} catch (IOException e) {
					throw new TeamRepositoryException(e);
				}
			}

			tempReportQueries.put(descriptor.getItemId().getUuidValue(), new ReportQuery(descriptor));
		}
	}

	/**
	 * The temporary cache is checked first, so a temporary copy hides the repository item with the
	 * same UUID. On a miss, the full item is fetched from the repository.
	 */
	private IReportQueryDescriptor fetchQueryDescriptor(String queryUUID)
			throws TeamRepositoryException {
		IReportQueryDescriptor descriptor = fetchTempReportQueryDescriptor(queryUUID);

		if (descriptor == null) {
			descriptor = (IReportQueryDescriptor) getItemService().fetchItem(
					IReportQueryDescriptor.ITEM_TYPE.createItemHandle(UUID.valueOf(queryUUID), null),
					IRepositoryItemService.COMPLETE);
		}
		return descriptor;
	}

	/**
	 * Returns null both when the cache has not been created yet and when the UUID has no entry,
	 * and checks both under the shared lock.
	 */
	private IReportQueryDescriptor fetchTempReportQueryDescriptor(String queryUUID) {
		synchronized (lock) {
			if (tempReportQueries == null) {
				return null;
			}

			ReportQuery query = tempReportQueries.get(queryUUID);
			if (query != null) {
				return query.getDescriptor();
			}
			return null;
		}
	}

	/**
	 * Removing before any temporary save is a no-op, since the cache is still null.
	 */
	private void deleteTempReportQueryDescriptor(IReportQueryDescriptor descriptor)
			throws TeamRepositoryException {
		synchronized (lock) {
			if (tempReportQueries == null) {
				return;
			}

			tempReportQueries.remove(descriptor.getItemId().getUuidValue());
		}
	}

	/**
	 * This accessor and getDataWarehouseService look up the same service interface through
	 * AbstractService.getService on each call.
	 */
	private IInternalDataWarehouseService getInternalDataWarehouseService() {
		return (IInternalDataWarehouseService) getService(IInternalDataWarehouseService.class);
	}

	private IInternalDataWarehouseService getDataWarehouseService() {
		return (IInternalDataWarehouseService) getService(IInternalDataWarehouseService.class);
	}

	private IRepositoryItemService getItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	private IProcessServerService getProcessService() {
		return (IProcessServerService) getService(IProcessServerService.class);
	}

	private IInternalReportService getReportService() {
		return (IInternalReportService) getService(IInternalReportService.class);
	}

	private ILicenseService getLicenseService() {
		return (ILicenseService) getService(ILicenseService.class);
	}
}
