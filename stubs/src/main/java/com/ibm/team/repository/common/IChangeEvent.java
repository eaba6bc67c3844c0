// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common;

import java.sql.Timestamp;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.model.ChangeEvent;

/** An entry of the repository's event feed about a change made to an item. */
public interface IChangeEvent extends IItem {
	IItemType ITEM_TYPE = ChangeEvent.ITEM_TYPE;

	String TITLE_PROPERTY = "title"; //$NON-NLS-1$

	String DESCRIPTION_PROPERTY = "description"; //$NON-NLS-1$

	/** Creates the new event about the given item. */
	interface Factory {
		IChangeEvent newInstance(IItemHandle item);
	}

	Factory FACTORY = ChangeEvent::create;

	void setAuthor(IContributorHandle author);

	void setCategory(String category);

	void setTime(Timestamp time);

	void setOwnerNamespace(String namespace);

	void setTitle(String title);

	void setDescription(String description);

	void setProcessArea(IProcessAreaHandle processArea);
}
