/*
 * Checks stored report, folder and query descriptors for consistency and stops at the first one
 * that breaks a rule. verify walks reports, then folders, then queries, each fetched from the
 * internal report service, and turns the first exception into an error status. run calls verify
 * and rethrows that status's cause when it is a TeamRepositoryException. Every descriptor first
 * passes a shared check that its name is present and non-empty and its context id is set; each
 * kind then adds its own rules about owners, folder context ids and query folders.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.reports.common.ICoreDescriptor;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.verifiers.AbstractRepositoryVerifier;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Examines all report descriptors and throws an exception if
 * data from reports and queries appears corrupted.
 * 
 */
public class ReportVerifier extends AbstractRepositoryVerifier{

	
	public ReportVerifier() {
	}

	
	/**
	 * Status is compared by identity with the shared OK_STATUS that verify returns on success; an
	 * error whose cause is not a TeamRepositoryException makes run return normally.
	 */
	public void run() throws TeamRepositoryException {
		IStatus status = verify(1);
		if (status != Status.OK_STATUS) {
			Throwable cause = status.getException();
			if (cause instanceof TeamRepositoryException) {
				throw (TeamRepositoryException) cause;
			}
		}
	}

	
	public IStatus verify(int level) {
		// Order only affects which problem gets reported: the first failing check ends the scan,
		// so a bad report hides any later folder or query problems. Catching Exception also turns
		// runtime failures into an ERROR status carrying the exception's message.
		try {
			verifyReports();
			verifyFolders();
			verifyQueries();
			return Status.OK_STATUS;
		} catch (Exception e) {
			return new Status(IStatus.ERROR, "com.ibm.team.reports.service", //$NON-NLS-1$
					e.getMessage(), e);
		}
	}

	/**
	 * Runs first in every descriptor check, so the later checks can call equals on getContextId
	 * without meeting null.
	 */
	private void verifyCore(ICoreDescriptor core) throws TeamRepositoryException {
		if (null == core.getName() || 0 == core.getName().length()) {
			throw new TeamRepositoryException("CRRTC8000E: " + Messages.getString("CRRTC8000E")); //$NON-NLS-1$
		}
		if (null == core.getContextId()) {
			throw new TeamRepositoryException("CRRTC8001E: " + Messages.getString("CRRTC8001E")); //$NON-NLS-1$
		}
	}
	
	private void verifyFolder(IFolderDescriptor folder) throws TeamRepositoryException {
		verifyCore(folder);
		if (null == folder.getOwner()) {
			throw new TeamRepositoryException("CRRTC8005E: " + Messages.getString("CRRTC8005E")); //$NON-NLS-1$
		}
		// Expected context ids: a shared folder with no project area needs the public context, a
		// shared folder with a project area needs that area's item id, and a private folder needs
		// its owner's item id. For example, a private folder owned by contributor C is accepted
		// only when its context id equals C's item id.
		if (folder.isShared()) {
			if (null == folder.getProjectArea()) {
				// contextId should be IContext.PUBLIC
				if (!folder.getContextId().equals(IContext.PUBLIC)) {
					throw new TeamRepositoryException("CRRTC8006E: " + Messages.getString("CRRTC8006E")); //$NON-NLS-1$
				}
			} else if (!folder.getContextId().equals(folder.getProjectArea().getItemId())) {
				throw new TeamRepositoryException("CRRTC8007E: " + Messages.getString("CRRTC8007E")); //$NON-NLS-1$
			}
		} else if (!folder.getContextId().equals(folder.getOwner().getItemId())) {
			throw new TeamRepositoryException("CRRTC8008E: " + Messages.getString("CRRTC8008E")); //$NON-NLS-1$
		}
	}

	private void verifyFolders() throws TeamRepositoryException {
		IInternalReportService reportService = (IInternalReportService)getService(IInternalReportService.class);
		// Every filter is null and options is 0; because the internal service is called directly,
		// no display license check takes place here.
		for (IFolderDescriptor folder : reportService.fetchFolderDescriptors(null, null, null, null, 0)) {
			verifyFolder(folder);
		}
	}

	private void verifyQueries() throws TeamRepositoryException {
		IInternalReportService reportService = (IInternalReportService)getService(IInternalReportService.class);
		for (IReportQueryDescriptor query : reportService.fetchQueryDescriptors(null, null, null, null, null, 0)) {
			verifyQuery(query);
		}
	}

	private void verifyQuery(IReportQueryDescriptor query) throws TeamRepositoryException {
		verifyCore(query);
		if (null == query.getReport()) {
			throw new TeamRepositoryException("CRRTC8002E: " + Messages.getString("CRRTC8002E")); //$NON-NLS-1$
		}
		// The folder null check must come before the fetch below so fetchItem never gets a null
		// handle.
		if (null == query.getFolder()) {
			throw new TeamRepositoryException("CRRTC8003E: " + Messages.getString("CRRTC8003E")); //$NON-NLS-1$
		}
		IRepositoryItemService itemService = getItemService();
		// A query is valid only when its context id equals that of its folder, loaded here in
		// COMPLETE form.
		if (!query.getContextId().equals(itemService.fetchItem(query.getFolder(), IRepositoryItemService.COMPLETE).getContextId())) {
			throw new TeamRepositoryException("CRRTC8004E: " + Messages.getString("CRRTC8004E")); //$NON-NLS-1$
		}
	}

	private void verifyReport(IReportDescriptor report) throws TeamRepositoryException {
		verifyCore(report);
		// Reports reuse the same missing-owner error code CRRTC8005E that folders use.
		if (null == report.getOwner()) {
			throw new TeamRepositoryException("CRRTC8005E: " + Messages.getString("CRRTC8005E")); //$NON-NLS-1$
		}
	}

	private void verifyReports() throws TeamRepositoryException {
		IInternalReportService reportService = (IInternalReportService)getService(IInternalReportService.class);
		for (IReportDescriptor report : reportService.fetchReportDescriptors(null, null, null, null, null, 0)) {
			verifyReport(report);
		}
	}

	/**
	 * Takes the item service from TeamServiceRegistry.INSTANCE rather than through getService,
	 * which the report service lookups use.
	 */
	private final IRepositoryItemService getItemService() {
		return (IRepositoryItemService)TeamServiceRegistry.INSTANCE.getService(IRepositoryItemService.class);
	}

}
