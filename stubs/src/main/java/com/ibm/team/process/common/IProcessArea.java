// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;

/** A project area or a team area. */
public interface IProcessArea extends IProcessAreaHandle, IItem {
	String getName();

	/** The project area of this area (a project area's is its own handle). */
	IProjectAreaHandle getProjectArea();

	IContributorHandle[] getMembers();

	boolean hasMember(IContributorHandle contributor);
}
