/*
 * Holds the project area, process area, owner and sharing of folders and reports. setup keeps the
 * repository context id in step with these values.
 */
package com.ibm.team.reports.common.internal;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.ISharableDescriptor;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;

/**
 * Area, owner and sharing of folder and report descriptors.
 */
public abstract class SharableDescriptor extends CoreDescriptor implements ISharableDescriptor {

	protected SharableDescriptor(EClass eClass) {
		super(eClass);
	}

	@Override
	public IProjectAreaHandle getProjectArea() {
		return (IProjectAreaHandle) get("projectArea"); //$NON-NLS-1$
	}

	@Override
	public IProcessAreaHandle getProcessArea() {
		return (IProcessAreaHandle) get("processArea"); //$NON-NLS-1$
	}

	@Override
	public IContributorHandle getOwner() {
		return (IContributorHandle) get("owner"); //$NON-NLS-1$
	}

	@Override
	public boolean isShared() {
		return Boolean.TRUE.equals(get("shared")); //$NON-NLS-1$
	}

	@Override
	public void setup(IProjectAreaHandle projectArea, IProcessAreaHandle processArea, IContributorHandle owner, boolean shared) {
		set("projectArea", toHandle(projectArea)); //$NON-NLS-1$
		set("processArea", toHandle(processArea)); //$NON-NLS-1$
		// The owner is written before the context is derived, so a private descriptor uses the new
		// owner, or the existing one when null is passed.
		if (owner != null)
			set("owner", toHandle(owner)); //$NON-NLS-1$
		set("shared", shared); //$NON-NLS-1$
		UUID context;
		if (shared)
			context = projectArea != null ? projectArea.getItemId() : IContext.PUBLIC;
		else
			context = getOwner() != null ? getOwner().getItemId() : getContextId();
		setContextId(context);
	}
}
