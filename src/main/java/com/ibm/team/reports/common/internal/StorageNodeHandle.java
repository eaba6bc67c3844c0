/*
 * Handle whose EMF class is NODE_HANDLE, used by STORAGE_NODE_TYPE.
 */
package com.ibm.team.reports.common.internal;

import com.ibm.team.repository.common.model.ItemHandle;

public class StorageNodeHandle extends ItemHandle {

	public StorageNodeHandle() {
		super(ReportsPackageImpl.NODE_HANDLE);
	}
}
