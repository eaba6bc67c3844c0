/*
 * Reads and writes the "name" and "description" features by name. ReportsPackageImpl declares them
 * for folders and reports through sharable, and for queries directly.
 */
package com.ibm.team.reports.common.internal;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.reports.common.ICoreDescriptor;
import com.ibm.team.repository.common.model.Item;

/**
 * Name and description of the report items.
 */
public abstract class CoreDescriptor extends Item implements ICoreDescriptor {

	protected CoreDescriptor(EClass eClass) {
		super(eClass);
	}

	@Override
	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	@Override
	public void setName(String name) {
		set("name", name); //$NON-NLS-1$
	}

	@Override
	public String getDescription() {
		return (String) get("description"); //$NON-NLS-1$
	}

	@Override
	public void setDescription(String description) {
		set("description", description); //$NON-NLS-1$
	}
}
