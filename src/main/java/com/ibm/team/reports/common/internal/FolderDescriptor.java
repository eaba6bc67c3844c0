/*
 * Backs a folder item with the FOLDER class of ReportsPackageImpl, reading and writing its
 * features by name.
 */
package com.ibm.team.reports.common.internal;

import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;

public class FolderDescriptor extends SharableDescriptor implements IFolderDescriptor {

	public FolderDescriptor() {
		super(ReportsPackageImpl.FOLDER);
	}

	@Override
	public boolean isSystem() {
		// An unset flag reads as null, so Boolean.TRUE.equals turns it into false.
		return Boolean.TRUE.equals(get("system")); //$NON-NLS-1$
	}

	@Override
	public IFolderDescriptorHandle getParent() {
		return (IFolderDescriptorHandle) get("parent"); //$NON-NLS-1$
	}

	@Override
	public void setParent(IFolderDescriptorHandle parent) {
		set("parent", toHandle(parent)); //$NON-NLS-1$
	}
}
