/*
 * Declares the server operations on report folders, report descriptors and saved report queries:
 * deleting, fetching, saving and resetting them, and reading and setting defaults per contributor,
 * process area and project area. It also covers lookups of variables, team area ids and supported
 * file extensions. Every operation may fail with TeamRepositoryException. The list fetches share
 * one shape: an owner, a project area and process areas, then filters for the item kind, then an
 * options bit set.
 */
package com.ibm.team.reports.common.service;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.ICoreDescriptorHandle;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptorHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/**
 * The public report service: folders, reports and saved queries.
 * <p>
 * Options of the fetch methods (bits): 0 all, 1 shared only, 4 private only, 8 adds the two system
 * folders, 0x10 micro reports only, 0x20 no micro reports.
 */
public interface IReportService {

	/**
	 * The folder and report deletes return an array of core descriptor handles, while
	 * deleteQueryDescriptor returns nothing.
	 */
	ICoreDescriptorHandle[] deleteFolderDescriptor(IFolderDescriptorHandle descriptorHandle) throws TeamRepositoryException;

	void deleteQueryDescriptor(IReportQueryDescriptorHandle descriptorHandle) throws TeamRepositoryException;

	ICoreDescriptorHandle[] deleteReportDescriptor(IReportDescriptorHandle descriptorHandle) throws TeamRepositoryException;

	/**
	 * options combine the bits of the type comment: 1 | 8 = 9 asks for shared folders together
	 * with the two system folders.
	 */
	IFolderDescriptor[] fetchFolderDescriptors(IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas, IFolderDescriptorHandle parent, int options) throws TeamRepositoryException;

	IReportQueryDescriptor[] fetchQueryDescriptors(IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas, IReportDescriptorHandle report, IFolderDescriptorHandle containingFolder,
			int options) throws TeamRepositoryException;

	/** The report of the project area (name or item id) by report id or item id. */
	IReportDescriptor fetchReportDescriptor(String projectAreaId, String reportId) throws TeamRepositoryException;

	/**
	 * The micro report bits apply here as well: 0x10 | 1 = 0x11 asks for shared micro reports
	 * only.
	 */
	IReportDescriptor[] fetchReportDescriptors(IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas, String snapshotName, String[] extensionKeys, int options)
			throws TeamRepositoryException;

	IReportDescriptor[] fetchMissingSharedReportDescriptors(IProcessAreaHandle processArea) throws TeamRepositoryException;

	IReportDescriptor[] fetchMissingReportDescriptors(IProcessAreaHandle processArea, IProjectAreaHandle sourceProjectArea)
			throws TeamRepositoryException;

	/**
	 * Takes the same options bits as the other folder fetch, but no parent folder.
	 */
	IFolderDescriptor[] fetchRootFolderDescriptors(IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas, int options) throws TeamRepositoryException;

	/**
	 * Keyed by contributor and project area, while setDefaultQueryDescriptor takes only the
	 * contributor, and setDefaultTeamQueryDescriptor takes a process area instead.
	 */
	IReportQueryDescriptorHandle getDefaultQueryDescriptor(IContributorHandle contributor, IProjectAreaHandle projectArea)
			throws TeamRepositoryException;

	/**
	 * The default report is keyed by project area alone, both here and in
	 * setDefaultReportDescriptor.
	 */
	IReportDescriptorHandle getDefaultReportDescriptor(IProjectAreaHandle projectArea) throws TeamRepositoryException;

	IProcessAreaHandle getDefaultProcessArea(IProjectAreaHandle projectArea, IContributorHandle contributor)
			throws TeamRepositoryException;

	/**
	 * Returns an array of core descriptor handles, like the folder and report deletes.
	 */
	ICoreDescriptorHandle[] saveFolderDescriptor(IFolderDescriptor descriptor) throws TeamRepositoryException;

	/**
	 * Returns a folder handle rather than nothing, unlike saveReportDescriptor.
	 */
	IFolderDescriptorHandle saveQueryDescriptor(IReportQueryDescriptor descriptor, boolean sharedIfNullFolder)
			throws TeamRepositoryException;

	void saveReportDescriptor(IReportDescriptor descriptor) throws TeamRepositoryException;

	void resetReportDescriptor(IReportDescriptor descriptor) throws TeamRepositoryException;

	void setDefaultQueryDescriptor(IContributorHandle contributor, IReportQueryDescriptorHandle queryHandle)
			throws TeamRepositoryException;

	void setDefaultTeamQueryDescriptor(IProcessAreaHandle processArea, IReportQueryDescriptorHandle queryHandle)
			throws TeamRepositoryException;

	void setDefaultReportDescriptor(IProjectAreaHandle projectArea, IReportDescriptorHandle reportHandle)
			throws TeamRepositoryException;

	/**
	 * reportType is a plain int; the names in and the values out are both String arrays.
	 */
	String[] resolveVariables(IProjectAreaHandle projectArea, int reportType, String[] parameterNames)
			throws TeamRepositoryException;

	/**
	 * Takes the project area as a handle, whereas fetchReportDescriptor takes it as a string.
	 */
	boolean doesReportDescriptorExist(IProjectAreaHandle projectArea, String reportDescriptorId) throws TeamRepositoryException;

	/**
	 * Takes names as two String arrays and returns item ids as UUIDs.
	 */
	UUID[] getTeamAreaItemIds(String[] projectAreaNames, String[] teamAreaNames) throws TeamRepositoryException;

	String[] fetchAllSupportedFileExtensions() throws TeamRepositoryException;
}
