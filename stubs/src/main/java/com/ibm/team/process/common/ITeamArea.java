// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessItems;
import com.ibm.team.repository.common.IItemType;

public interface ITeamArea extends IProcessArea, ITeamAreaHandle {
	IItemType ITEM_TYPE = ProcessItems.TEAM_AREA_TYPE;
}
