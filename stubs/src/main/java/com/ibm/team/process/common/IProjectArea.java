// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.common;

import java.util.List;

import com.ibm.team.process.internal.common.ProcessItems;
import com.ibm.team.repository.common.IItemType;

public interface IProjectArea extends IProcessArea, IProjectAreaHandle {
	IItemType ITEM_TYPE = ProcessItems.PROJECT_AREA_TYPE;

	/** The handles of the team areas of this project area. */
	List<ITeamAreaHandle> getTeamAreas();

	ITeamAreaHierarchy getTeamAreaHierarchy();

	IDevelopmentLineHandle[] getDevelopmentLines();
}
