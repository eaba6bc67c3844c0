// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.internal.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;

public class ItemQuery extends AbstractQuery implements IItemQuery {

	public ItemQuery(IItemQueryModel rootModel) {
		super(rootModel);
	}

	/** The handles (with state ids) of the matching items. */
	public List<IItemHandle> run(Object[] arguments) throws TeamRepositoryException {
		List<IItemHandle> handles = new ArrayList<>();
		Set<UUID> seen = new HashSet<>();
		for (Item item : matches(context(arguments)))
			if (!distinct || seen.add(item.getItemId()))
				handles.add(item.getItemType().createItemHandle(item.getItemId(), item.getStateId()));
		return handles;
	}
}
