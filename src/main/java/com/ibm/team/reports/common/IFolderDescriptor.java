package com.ibm.team.reports.common;

import com.ibm.team.reports.common.internal.ReportsPackageImpl;
import com.ibm.team.repository.common.IItemType;

/**
 * A folder of report queries; folders nest through their parent.
 */
public interface IFolderDescriptor extends IFolderDescriptorHandle, ISharableDescriptor {

	IItemType ITEM_TYPE = ReportsPackageImpl.FOLDER_DESCRIPTOR_TYPE;

	boolean isSystem();

	IFolderDescriptorHandle getParent();

	void setParent(IFolderDescriptorHandle parent);
}
