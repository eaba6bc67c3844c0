/*
 * Handle whose EMF class is FOLDER_HANDLE, paired with FolderDescriptor in FOLDER_DESCRIPTOR_TYPE.
 */
package com.ibm.team.reports.common.internal;

import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.repository.common.model.ItemHandle;

public class FolderDescriptorHandle extends ItemHandle implements IFolderDescriptorHandle {

	public FolderDescriptorHandle() {
		super(ReportsPackageImpl.FOLDER_HANDLE);
	}
}
