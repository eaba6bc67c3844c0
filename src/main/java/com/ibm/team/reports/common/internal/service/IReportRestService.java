/*
 * Declares the server calls of the reports web client: report, query and folder descriptors,
 * parameter metadata and value lists, rendering, and data warehouse snapshot administration. Each
 * call takes at most one Params holder and returns a DTO, an array, a String, a boolean or
 * nothing; every call can fail with TeamRepositoryException. Several Params classes serve more
 * than one call, so changing their fields changes each of those calls. Descriptor calls return
 * concrete classes from the internal dto package, while parameter calls return the dto interfaces.
 */
package com.ibm.team.reports.common.internal.service;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.reports.common.dto.IReportBaseParameter;
import com.ibm.team.reports.common.dto.IReportParameterGroupValues;
import com.ibm.team.reports.common.dto.IReportParameterValues;
import com.ibm.team.reports.common.internal.dto.FolderDescriptorDTO;
import com.ibm.team.reports.common.internal.dto.ReportDescriptorDTO;
import com.ibm.team.reports.common.internal.dto.ReportQueryDescriptorDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service of the reports web client. GET requests call get&lt;Name&gt;, POST requests
 * post&lt;Name&gt;; the request parameters fill the public fields of the Params object.
 */
public interface IReportRestService extends ITeamRestService {

	/**
	 * Read by getDefaultQueryDescriptor. Unlike ParamsGetDefaultReportDescriptor, it also names a
	 * contributor by UUID.
	 */
	public static class ParamsGetDefaultQueryDescriptor {
		public String contributorUUID;
		public String projectAreaUUID;
	}

	public static class ParamsGetDefaultReportDescriptor {
		public String projectAreaUUID;
	}

	/**
	 * Read by getDoesReportDescriptorExist, which answers with a boolean. The report is named by
	 * reportId rather than by a UUID, as ParamsGetProjectAreaItemIds also does.
	 */
	public static class ParamsDoesReportDescriptorExist {
		public String reportId;
		public String projectAreaUUID;
	}

	/**
	 * Filter read by getFolderDescriptors. ParamsGetRootFolderDescriptors has the same fields
	 * without parentUUID, and ParamsGetQueryDescriptors has folderUUID in its place.
	 */
	public static class ParamsGetFolderDescriptors {
		public String ownerUUID;
		public String projectAreaUUID;
		public String parentUUID;
		public int flags;
	}

	/**
	 * Read by getParameterGroupValues. It has the same fields as ParamsGetParameterValues, except
	 * that groupName takes the place of parameter.
	 */
	public static class ParamsGetParameterGroupValues {
		public String projectAreaUUID;
		public String reportUUID;
		public String queryUUID;
		public String groupName;
		public boolean showArchived;
	}

	public static class ParamsGetParameterValues {
		public String projectAreaUUID;
		public String reportUUID;
		public String queryUUID;
		public String parameter;
		public boolean showArchived;
	}

	/**
	 * Filter read by getReportDescriptors. Like the folder filter it has owner, project area and
	 * flags, but it adds a parameters array and has no parent.
	 */
	public static class ParamsGetReportDescriptors {
		public String ownerUUID;
		public String projectAreaUUID;
		public String[] parameters;
		public int flags;
	}

	/**
	 * Read by getReportDescriptor. ParamsGetParameters carries the same three UUIDs for
	 * getParameters.
	 */
	public static class ParamsGetReportDescriptor {
		public String projectAreaUUID;
		public String reportUUID;
		public String queryUUID;
	}

	public static class ParamsGetQueryDescriptor {
		public String queryUUID;
	}

	public static class ParamsGetQueryDescriptors {
		public String ownerUUID;
		public String projectAreaUUID;
		public String folderUUID;
		public int flags;
	}

	public static class ParamsGetParameters {
		public String projectAreaUUID;
		public String reportUUID;
		public String queryUUID;
	}

	/**
	 * Serves both getRenderedQuery and postRenderQuery. ParamsGetRenderedReport repeats every
	 * field, adds reportUUID and serves getRenderedReport and postRenderReport. The two are
	 * separate types, so a field added to one does not appear in the other.
	 */
	public static class ParamsGetRenderedQuery {
		public String queryUUID;
		public String projectAreaUUID;
		public String urlPrefix;
		public String serverURL;
		public boolean getCached;
		public boolean showArchived;
		public String[] parameterName;
		public String[] parameterValue;
	}

	public static class ParamsGetRenderedReport {
		public String projectAreaUUID;
		public String reportUUID;
		public String queryUUID;
		public String urlPrefix;
		public String serverURL;
		public boolean getCached;
		public boolean showArchived;
		public String[] parameterName;
		public String[] parameterValue;
	}

	/**
	 * Serves getRenderedReportFromBundle and postRenderReportFromBundle. It locates the report by
	 * bundle and path instead of by UUIDs, and has no getCached or projectAreaUUID field.
	 */
	public static class ParamsGetRenderedReportFromBundle {
		public String bundle;
		public String path;
		public String urlPrefix;
		public String serverURL;
		public boolean showArchived;
		public String[] parameterName;
		public String[] parameterValue;
	}

	public static class ParamsGetRootFolderDescriptors {
		public String ownerUUID;
		public String projectAreaUUID;
		public int flags;
	}

	/**
	 * Read by getSnapshotDescriptor, postCreateSnapshotSchema and postUpdateSnapshotData, each of
	 * which acts on the single snapshot it names.
	 */
	public static class ParamsSnapshotName {
		public String snapshotName;
	}

	public static class ParamsGetProjectAreaItemIds {
		public String reportId;
	}

	public static class ParamsDeleteFolderDescriptor {
		public String folderUUID;
	}

	public static class ParamsDeleteQueryDescriptor {
		public String queryUUID;
		public boolean onlyIfInTempStorage;
	}

	/**
	 * The three snapshot data transfers each carry a file path and an int recordCount. Only
	 * ParamsExportSnapshotData names a snapshot; the export of all snapshots and the import name
	 * none.
	 */
	public static class ParamsExportAllSnapshotData {
		public String filePath;
		public int recordCount;
	}

	public static class ParamsExportSnapshotData {
		public String snapshotName;
		public String filePath;
		public int recordCount;
	}

	public static class ParamsImportSnapshotData {
		public String filePath;
		public int recordCount;
	}

	/**
	 * The rename requests for folders and queries each carry only the item's UUID and the new
	 * name.
	 */
	public static class ParamsRenameFolderDescriptor {
		public String folderUUID;
		public String name;
	}

	public static class ParamsRenameQueryDescriptor {
		public String queryUUID;
		public String name;
	}

	/**
	 * Read by postSaveFolderDescriptor. It carries every value FolderDescriptorDTO has a setter
	 * for, except system.
	 */
	public static class ParamsSaveFolderDescriptor {
		public String folderUUID;
		public String name;
		public String description;
		public String processAreaUUID;
		public String parentUUID;
		public boolean shared;
	}

	/**
	 * Read by postSaveQueryDescriptor, which returns a String. It carries the values of a
	 * ReportQueryDescriptorDTO except the engine, with parameter names and values as two arrays
	 * instead of lists, plus projectAreaUUID and three booleans.
	 */
	public static class ParamsSaveQueryDescriptor {
		public String queryUUID;
		public String reportUUID;
		public String projectAreaUUID;
		public String folderUUID;
		public String name;
		public String description;
		public String[] parameterName;
		public String[] parameterValue;
		public boolean ignoreParameters;
		public boolean keepInTempStorage;
		public boolean sharedIfNullFolder;
	}

	public static class ParamsSetDefaultQueryDescriptor {
		public String queryUUID;
	}

	/**
	 * Read by postSaveQueryParameters, which also returns a String. It has the report and query
	 * UUIDs and the two parameter arrays of ParamsSaveQueryDescriptor, but no name, folder,
	 * project area or flags.
	 */
	public static class ParamsSaveQueryParameters {
		public String reportUUID;
		public String queryUUID;
		public String[] parameterName;
		public String[] parameterValue;
	}

	/**
	 * Calls without a Params argument, such as this one, take no request values.
	 */
	String[] getAllSnapshotNames() throws TeamRepositoryException;

	boolean getCanDeployQuery() throws TeamRepositoryException;

	boolean getCanManageFolder() throws TeamRepositoryException;

	boolean getCanSeeReports() throws TeamRepositoryException;

	ReportQueryDescriptorDTO getDefaultQueryDescriptor(ParamsGetDefaultQueryDescriptor params) throws TeamRepositoryException;

	ReportDescriptorDTO getDefaultReportDescriptor(ParamsGetDefaultReportDescriptor params) throws TeamRepositoryException;

	boolean getDoesReportDescriptorExist(ParamsDoesReportDescriptorExist params) throws TeamRepositoryException;

	FolderDescriptorDTO[] getFolderDescriptors(ParamsGetFolderDescriptors params) throws TeamRepositoryException;

	boolean getIsDWAdmin() throws TeamRepositoryException;

	/**
	 * Returns the dto interface rather than a DTO class, as getParameterValues and getParameters
	 * also do.
	 */
	IReportParameterGroupValues getParameterGroupValues(ParamsGetParameterGroupValues params) throws TeamRepositoryException;

	IReportParameterValues getParameterValues(ParamsGetParameterValues params) throws TeamRepositoryException;

	ReportDescriptorDTO[] getReportDescriptors(ParamsGetReportDescriptors params) throws TeamRepositoryException;

	ReportDescriptorDTO getReportDescriptor(ParamsGetReportDescriptor params) throws TeamRepositoryException;

	ReportQueryDescriptorDTO getQueryDescriptor(ParamsGetQueryDescriptor params) throws TeamRepositoryException;

	ReportQueryDescriptorDTO[] getQueryDescriptors(ParamsGetQueryDescriptors params) throws TeamRepositoryException;

	/**
	 * Each element can be any IReportBaseParameter; ReportParameterDTO and ReportParameterGroupDTO
	 * both implement it.
	 */
	IReportBaseParameter[] getParameters(ParamsGetParameters params) throws TeamRepositoryException;

	String getRenderedQuery(ParamsGetRenderedQuery params) throws TeamRepositoryException;

	String getRenderedReport(ParamsGetRenderedReport params) throws TeamRepositoryException;

	String getRenderedReportFromBundle(ParamsGetRenderedReportFromBundle params) throws TeamRepositoryException;

	FolderDescriptorDTO[] getRootFolderDescriptors(ParamsGetRootFolderDescriptors params) throws TeamRepositoryException;

	ISnapshotDescriptor getSnapshotDescriptor(ParamsSnapshotName params) throws TeamRepositoryException;

	/**
	 * Takes no arguments, unlike getRootFolderDescriptors, which needs an owner, a project area
	 * and flags.
	 */
	FolderDescriptorDTO[] getSystemRootFolderDescriptors() throws TeamRepositoryException;

	String[] getContainingProjectAreaItemIds(ParamsGetProjectAreaItemIds params) throws TeamRepositoryException;

	/**
	 * Shares its Params type and its String result with getRenderedQuery. The report and
	 * bundle-report pairs that follow use the same pattern.
	 */
	String postRenderQuery(ParamsGetRenderedQuery params) throws TeamRepositoryException;

	String postRenderReport(ParamsGetRenderedReport params) throws TeamRepositoryException;

	String postRenderReportFromBundle(ParamsGetRenderedReportFromBundle params) throws TeamRepositoryException;

	void postCreateAllSnapshotSchemas() throws TeamRepositoryException;

	void postCreateSnapshotSchema(ParamsSnapshotName params) throws TeamRepositoryException;

	void postDeleteFolderDescriptor(ParamsDeleteFolderDescriptor params) throws TeamRepositoryException;

	void postDeleteQueryDescriptor(ParamsDeleteQueryDescriptor params) throws TeamRepositoryException;

	void postExportAllSnapshotData(ParamsExportAllSnapshotData params) throws TeamRepositoryException;

	void postExportSnapshotData(ParamsExportSnapshotData params) throws TeamRepositoryException;

	void postImportSnapshotData(ParamsImportSnapshotData params) throws TeamRepositoryException;

	void postRenameFolderDescriptor(ParamsRenameFolderDescriptor params) throws TeamRepositoryException;

	void postRenameQueryDescriptor(ParamsRenameQueryDescriptor params) throws TeamRepositoryException;

	void postSaveFolderDescriptor(ParamsSaveFolderDescriptor params) throws TeamRepositoryException;

	/**
	 * Together with postSaveQueryParameters, one of only two post calls outside rendering that
	 * return a value, a String.
	 */
	String postSaveQueryDescriptor(ParamsSaveQueryDescriptor params) throws TeamRepositoryException;

	void postSetDefaultQueryDescriptor(ParamsSetDefaultQueryDescriptor params) throws TeamRepositoryException;

	/**
	 * This call, postUpdateParameterValues and postFlushParameterValues take no Params, so no
	 * request values reach them.
	 */
	void postUpdateAllSnapshotData() throws TeamRepositoryException;

	void postUpdateParameterValues() throws TeamRepositoryException;

	void postFlushParameterValues() throws TeamRepositoryException;

	void postUpdateSnapshotData(ParamsSnapshotName params) throws TeamRepositoryException;

	String postSaveQueryParameters(ParamsSaveQueryParameters params) throws TeamRepositoryException;
}
