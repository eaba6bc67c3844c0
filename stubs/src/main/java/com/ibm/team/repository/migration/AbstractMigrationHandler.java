// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.migration;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.service.AbstractService;

/** Takes part in the export and import of the repository's data. By default every item is imported as it is. */
public abstract class AbstractMigrationHandler extends AbstractService {

	private String versionOfExportedData;

	/** The host starts an import: the version of the data being imported, then initializeMapping(). */
	public void setVersionOfExportedData(String version) {
		versionOfExportedData = version;
		initializeMapping();
	}

	/** The version of the data being imported; null when unknown. */
	protected String getVersionOfExportedData() {
		return versionOfExportedData;
	}

	protected void initializeMapping() {
	}

	/** The item to save for an imported item. */
	public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
		return item;
	}

	public boolean shouldImportItem(String itemType, String itemId) throws TeamRepositoryException {
		return true;
	}

	/** Called after the import has added the tables. */
	public IStatus postAddTables() throws TeamRepositoryException {
		return createOKStatus();
	}

	protected IStatus createOKStatus() {
		return Status.OK_STATUS;
	}
}
