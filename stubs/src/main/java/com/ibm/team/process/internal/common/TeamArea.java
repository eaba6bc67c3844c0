// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.ITeamArea;

public class TeamArea extends ProcessArea implements ITeamArea {

	public TeamArea() {
		super(ProcessItems.TEAM_AREA);
	}
}
