// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItemHandle;

/** A link end that is an item. */
public interface IItemReference extends IReference {
	IItemHandle getReferencedItem();
}
