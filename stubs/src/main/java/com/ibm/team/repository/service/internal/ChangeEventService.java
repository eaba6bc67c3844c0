// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemStore;
import com.ibm.team.repository.common.service.IChangeEventService;

/** Keeps the events as items of the repository. */
public class ChangeEventService implements IChangeEventService {

	@Override
	public void save(IChangeEvent event) throws TeamRepositoryException {
		ItemStore.INSTANCE.save((Item) event);
	}
}
