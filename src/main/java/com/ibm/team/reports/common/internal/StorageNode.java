/*
 * Implements a storage cache entry over the NODE class. It extends Item directly, so it has no
 * name, description or sharing.
 */
package com.ibm.team.reports.common.internal;

import com.ibm.team.reports.common.IStorageNode;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.model.Item;

public class StorageNode extends Item implements IStorageNode {

	public StorageNode() {
		super(ReportsPackageImpl.NODE);
	}

	/**
	 * The type can be written, but this class offers no getter for it.
	 */
	@Override
	public void setType(String type) {
		set("type", type); //$NON-NLS-1$
	}

	@Override
	public String getKey() {
		return (String) get("key"); //$NON-NLS-1$
	}

	@Override
	public void setKey(String key) {
		set("key", key); //$NON-NLS-1$
	}

	@Override
	public String getSubKey() {
		return (String) get("subKey"); //$NON-NLS-1$
	}

	@Override
	public void setSubKey(String subKey) {
		set("subKey", subKey); //$NON-NLS-1$
	}

	@Override
	public IContent getContent() {
		// The feature is typed as a plain Java object, so the cast fails if anything other than
		// IContent was stored.
		return (IContent) get("content"); //$NON-NLS-1$
	}

	@Override
	public void setContent(IContent content) {
		set("content", content); //$NON-NLS-1$
	}
}
