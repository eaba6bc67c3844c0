// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItem;

/** A typed link from a source to a target; an item. */
public interface ILink extends IItem {
	IReference getTargetRef();
}
