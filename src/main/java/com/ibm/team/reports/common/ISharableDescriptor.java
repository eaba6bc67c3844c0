package com.ibm.team.reports.common;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;

/**
 * A descriptor that belongs to a project or team area and is either shared or private to its owner.
 */
public interface ISharableDescriptor extends ICoreDescriptor {

	IProjectAreaHandle getProjectArea();

	IProcessAreaHandle getProcessArea();

	IContributorHandle getOwner();

	boolean isShared();

	/**
	 * Sets the project and process area (null clears them), the owner (null keeps the current
	 * one) and the sharing, and derives the context id from them: a shared descriptor gets its
	 * project area's id (the public context without a project area), a private one its owner's id.
	 * Handles or full items may be given.
	 */
	void setup(IProjectAreaHandle projectArea, IProcessAreaHandle processArea, IContributorHandle owner, boolean shared);
}
