// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.Contributor;

public interface IContributor extends IContributorHandle, IItem {
	IItemType ITEM_TYPE = Contributor.ITEM_TYPE;

	String NAME_PROPERTY = "name"; //$NON-NLS-1$

	String USERID_PROPERTY = "userId"; //$NON-NLS-1$

	String getName();

	String getUserId();
}
