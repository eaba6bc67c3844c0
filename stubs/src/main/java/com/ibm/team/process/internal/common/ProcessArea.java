// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.common;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.Item;

/** What project and team areas share: name, archived, project area and members. */
public abstract class ProcessArea extends Item implements IProcessArea {

	protected ProcessArea(EClass eClass) {
		super(eClass);
	}

	@Override
	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	@Override
	public IProjectAreaHandle getProjectArea() {
		return (IProjectAreaHandle) get("projectArea"); //$NON-NLS-1$
	}

	@Override
	public IContributorHandle[] getMembers() {
		return ProcessArea.<IContributorHandle>list(this, "members").toArray(new IContributorHandle[0]); //$NON-NLS-1$
	}

	@Override
	public boolean hasMember(IContributorHandle contributor) {
		for (IContributorHandle member : getMembers()) {
			if (member.sameItemId(contributor))
				return true;
		}
		return false;
	}

	/** Adds the contributor to the members unless it is one already. */
	public void addMember(IContributorHandle contributor) {
		if (!hasMember(contributor))
			list(this, "members").add(Item.toHandle(contributor)); //$NON-NLS-1$
	}

	/** The live list of a many-valued feature of an item. */
	@SuppressWarnings("unchecked")
	static <T extends IItemHandle> List<T> list(Item item, String feature) {
		return (List<T>) item.get(feature);
	}
}
