// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemStore;

public class ProjectArea extends ProcessArea implements IProjectArea {

	public ProjectArea() {
		super(ProcessItems.PROJECT_AREA);
	}

	/** A project area is its own project area. */
	@Override
	public void setItemId(UUID itemId) {
		super.setItemId(itemId);
		set("projectArea", itemId == null ? null : ITEM_TYPE.createItemHandle(itemId, null)); //$NON-NLS-1$
	}

	@Override
	public List<ITeamAreaHandle> getTeamAreas() {
		return Collections.unmodifiableList(ProcessArea.<ITeamAreaHandle>list(this, "teamAreas")); //$NON-NLS-1$
	}

	@Override
	public IDevelopmentLineHandle[] getDevelopmentLines() {
		return ProcessArea.<IDevelopmentLineHandle>list(this, "developmentLines").toArray(new IDevelopmentLineHandle[0]); //$NON-NLS-1$
	}

	/** The parents of this project area's team areas, as they are stored now. */
	@Override
	public ITeamAreaHierarchy getTeamAreaHierarchy() {
		Map<UUID, ITeamAreaHandle> parents = new HashMap<>();
		for (ITeamAreaHandle teamArea : getTeamAreas()) {
			Item state = ItemStore.INSTANCE.fetch(teamArea.getItemId());
			if (state instanceof TeamArea)
				parents.put(teamArea.getItemId(), (ITeamAreaHandle) state.get("parentTeamArea")); //$NON-NLS-1$
		}
		return teamArea -> teamArea == null ? null : parents.get(teamArea.getItemId());
	}
}
