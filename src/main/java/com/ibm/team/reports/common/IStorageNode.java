package com.ibm.team.reports.common;

import com.ibm.team.reports.common.internal.ReportsPackageImpl;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;

/**
 * A cache entry of the report storage: a content stored under a type, a key and a sub key.
 */
public interface IStorageNode extends IItem {

	IItemType ITEM_TYPE = ReportsPackageImpl.STORAGE_NODE_TYPE;

	void setType(String type);

	String getKey();

	void setKey(String key);

	String getSubKey();

	void setSubKey(String subKey);

	IContent getContent();

	void setContent(IContent content);
}
