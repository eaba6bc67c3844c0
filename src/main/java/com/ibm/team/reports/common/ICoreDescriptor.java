package com.ibm.team.reports.common;

import com.ibm.team.repository.common.IItem;

/**
 * What folder, report and query descriptors have in common: a name and a description.
 */
public interface ICoreDescriptor extends ICoreDescriptorHandle, IItem {

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);
}
