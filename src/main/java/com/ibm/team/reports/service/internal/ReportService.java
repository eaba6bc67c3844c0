/*
 * Exposes the public report service by forwarding every call to the internal report service, which
 * it looks up through the inherited getService on each call rather than keeping in a field. Read
 * operations (fetches, default lookups, variable resolution, existence checks, team-area id lookup
 * and file extensions) first assert the report display license and only then delegate. Delete,
 * save, reset and set-default operations delegate without that check. The class holds no state of
 * its own, so calls may come in any order, and results and exceptions from the delegate pass
 * straight back to the caller.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.ICoreDescriptorHandle;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptorHandle;
import com.ibm.team.reports.common.service.IReportService;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;

public class ReportService extends AbstractService implements IReportService {

	/**
	 * Nothing to initialise: there are no fields, and both collaborators are looked up when a
	 * method needs them.
	 */
	public ReportService() {
		super();
	}

	
	public ICoreDescriptorHandle[] deleteFolderDescriptor(
			IFolderDescriptorHandle descriptorHandle)
			throws TeamRepositoryException {
		// Unlike the fetch methods, deletion is not gated by the display license; the handle array
		// the internal service returns is passed back unchanged.
		return getInternalReportService().deleteFolderDescriptor(descriptorHandle);
	}

	
	public void deleteQueryDescriptor(
			IReportQueryDescriptorHandle descriptorHandle)
			throws TeamRepositoryException {
		// Same ungated delegation as the other deletes, but the query variant returns nothing.
		getInternalReportService().deleteQueryDescriptor(descriptorHandle);
	}

	
	public ICoreDescriptorHandle[] deleteReportDescriptor(
			IReportDescriptorHandle descriptorHandle)
			throws TeamRepositoryException {
		return getInternalReportService().deleteReportDescriptor(descriptorHandle);
	}

	
	public IFolderDescriptor[] fetchFolderDescriptors(
			IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas,
			IFolderDescriptorHandle parent, int options)
			throws TeamRepositoryException {
		// The license check comes first, so the internal fetch is reached only when assertLicense
		// returns normally; any exception it raises propagates out of this method.
		getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		// Owner, project area, process areas, parent folder and options are handed through
		// untouched, so what a null filter or a given options value means is decided by the
		// internal service.
		return getInternalReportService().fetchFolderDescriptors(owner, projectArea, processAreas, parent, options);
	}

	
	public IReportQueryDescriptor[] fetchQueryDescriptors(
			IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] contexts, IReportDescriptorHandle report, IFolderDescriptorHandle containingFolder,
			int options) throws TeamRepositoryException {
		getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		// The report and containing-folder handles are forwarded alongside the other filters; this
		// layer adds nothing but the license gate.
		return getInternalReportService().fetchQueryDescriptors(owner, projectArea, contexts, report, containingFolder, options);
	}

	
	public IReportDescriptor fetchReportDescriptor(String projectAreaId, String reportId)
			throws TeamRepositoryException {
		getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		// Looks up a single descriptor by string ids rather than by handles, still behind the
		// display license.
		return getInternalReportService().fetchReportDescriptor(projectAreaId, reportId);
	}

	
	public IReportDescriptor[] fetchReportDescriptors(
			IContributorHandle owner, IProjectAreaHandle projectArea, IProcessAreaHandle[] processAreas, String jobId, String[] reportIds, int options)
			throws TeamRepositoryException {
		
			// Same display-license gate as the other read methods, applied before the job id and
			// report id filters are forwarded.
			getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		
		return getInternalReportService().fetchReportDescriptors(owner, projectArea, processAreas, jobId, reportIds, options);
	}

	
	public IReportDescriptor[] fetchMissingSharedReportDescriptors(
			IProcessAreaHandle processArea) throws TeamRepositoryException {
		getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		// Lookups of missing descriptors also count as reads and are gated the same way.
		return getInternalReportService().fetchMissingSharedReportDescriptors(processArea);
	}

	
	public IReportDescriptor[] fetchMissingReportDescriptors(
			IProcessAreaHandle processArea,
			IProjectAreaHandle sourceProjectArea)
			throws TeamRepositoryException {
		getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		return getInternalReportService().fetchMissingReportDescriptors(processArea, sourceProjectArea);
	}

	
	public IFolderDescriptor[] fetchRootFolderDescriptors(
			IContributorHandle owner, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreas, int options)
			throws TeamRepositoryException {
		getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		// Root-folder fetch mirrors fetchFolderDescriptors but has no parent argument to pass.
		return getInternalReportService().fetchRootFolderDescriptors(owner, projectArea, processAreas, options);
	}

	
	public IReportQueryDescriptorHandle getDefaultQueryDescriptor(
			IContributorHandle contributor, IProjectAreaHandle projectAreaHandle)
			throws TeamRepositoryException {
		// Even reading a contributor's default query requires the display license, while setting
		// one below does not.
		getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		return getInternalReportService().getDefaultQueryDescriptor(contributor, projectAreaHandle);
	}

	
	public IReportDescriptorHandle getDefaultReportDescriptor(
			IProjectAreaHandle projectArea) throws TeamRepositoryException {
		getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		return getInternalReportService().getDefaultReportDescriptor(projectArea);
	}

	
	public IProcessAreaHandle getDefaultProcessArea(
			IProjectAreaHandle projectArea, IContributorHandle contributor)
			throws TeamRepositoryException {
		// Finding a default process area is gated too, although it returns a process area handle
		// rather than a report item.
		getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		return getInternalReportService().getDefaultProcessArea(projectArea, contributor);
	}

	
	public ICoreDescriptorHandle[] saveFolderDescriptor(
			IFolderDescriptor descriptor) throws TeamRepositoryException {
		// Save returns whatever handle array the internal service produces, with no license check
		// at this layer.
		return getInternalReportService().saveFolderDescriptor(descriptor);
	}

	
	public IFolderDescriptorHandle saveQueryDescriptor(
			IReportQueryDescriptor descriptor, boolean sharedIfNullFolder)
			throws TeamRepositoryException {
		// sharedIfNullFolder is forwarded as given; the folder handle returned comes from the
		// internal service.
		return getInternalReportService().saveQueryDescriptor(descriptor, sharedIfNullFolder);
	}

	
	public void saveReportDescriptor(IReportDescriptor descriptor)
			throws TeamRepositoryException {
		getInternalReportService().saveReportDescriptor(descriptor);
	}
	
	public void resetReportDescriptor(IReportDescriptor descriptor)
		throws TeamRepositoryException {
		// Reset is treated like save: ungated and returning nothing.
		getInternalReportService().resetReportDescriptor(descriptor);
	}

	
	public void setDefaultQueryDescriptor(IContributorHandle contributor,
			IReportQueryDescriptorHandle queryHandle)
			throws TeamRepositoryException {
		// The set-default methods write defaults for a contributor, a process area or a project
		// area, all without the display license check.
		getInternalReportService().setDefaultQueryDescriptor(contributor, queryHandle);
	}

	
	public void setDefaultTeamQueryDescriptor(IProcessAreaHandle processArea,
			IReportQueryDescriptorHandle queryHandle)
			throws TeamRepositoryException {
		getInternalReportService().setDefaultTeamQueryDescriptor(processArea, queryHandle);
	}

	
	public void setDefaultReportDescriptor(IProjectAreaHandle projectArea,
			IReportDescriptorHandle reportHandle)
			throws TeamRepositoryException {
		getInternalReportService().setDefaultReportDescriptor(projectArea, reportHandle);
	}


	
	public String[] resolveVariables(IProjectAreaHandle projectArea,
			int reportType, String[] parameterNames)
			throws TeamRepositoryException {
		// reportType and parameterNames go straight through; the resolved strings are whatever the
		// internal service returns.
		getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		return getInternalReportService().resolveVariables(projectArea, reportType, parameterNames);
	}


	
	public boolean doesReportDescriptorExist(IProjectAreaHandle projectArea,
			String reportDescriptorId) throws TeamRepositoryException {
		getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		// The existence check is a read, so it is gated before the id is forwarded.
		return getInternalReportService().doesReportDescriptorExist(projectArea, reportDescriptorId);
	}


	
	public UUID[] getTeamAreaItemIds(String[] projectAreaNames, String[] teamAreaNames) throws TeamRepositoryException {
		// Name arrays are passed as given; pairing project and team names is left to the internal
		// service.
		getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		return getInternalReportService().getTeamAreaItemIds(projectAreaNames, teamAreaNames);
	}

	
	public String[] fetchAllSupportedFileExtensions() throws TeamRepositoryException {
		getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		// Even listing file extensions sits behind the display license.
		return getInternalReportService().fetchAllSupportedFileExtensions();
	}

	
	/**
	 * Resolved on every call instead of cached, so each delegation uses whatever instance
	 * getService currently returns; the cast depends on the registry binding this interface to an
	 * IInternalReportService.
	 */
	private IInternalReportService getInternalReportService() {
		return (IInternalReportService) getService(IInternalReportService.class);
	}
	
	/**
	 * Same per-call lookup for the license service that the read methods call before delegating.
	 */
	private ILicenseService getLicenseService() {
		return (ILicenseService) getService(ILicenseService.class);
	}
}
