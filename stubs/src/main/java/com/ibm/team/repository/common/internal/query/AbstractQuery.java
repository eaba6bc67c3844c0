// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.internal.query;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemStore;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.ast.IInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;

/** What item and data queries share: the root model, the filter and the placeholders. */
public abstract class AbstractQuery {

	/** A placeholder: the index of its argument. */
	static final class Argument implements IItemHandleInputArg {
		final int index;

		Argument(int index) {
			this.index = index;
		}
	}

	final QueryModel root;
	private Predicate filter;
	boolean distinct;
	private int argumentCount;

	AbstractQuery(IItemQueryModel rootModel) {
		root = QueryModel.rootOf(rootModel);
	}

	public void filter(IPredicate predicate) {
		filter = (Predicate) predicate;
	}

	public void distinct() {
		distinct = true;
	}

	public IInputArg newStringArg() {
		return newItemHandleArg();
	}

	public IInputArg newUUIDArg() {
		return newItemHandleArg();
	}

	public IInputArg newBooleanArg() {
		return newItemHandleArg();
	}

	public IInputArg newDateTimeArg() {
		return newItemHandleArg();
	}

	public IItemHandleInputArg newItemHandleArg() {
		return new Argument(argumentCount++);
	}

	Context context(Object[] arguments) throws TeamRepositoryException {
		Object[] given = arguments == null ? new Object[0] : arguments;
		if (given.length != argumentCount)
			throw new TeamRepositoryException("The query on " + root + " has " + argumentCount //$NON-NLS-1$ //$NON-NLS-2$
					+ " placeholders but " + given.length + " arguments were given"); //$NON-NLS-1$ //$NON-NLS-2$
		return new Context(given);
	}

	/** The current states of the items of the root type that pass the filter, in store order. */
	List<Item> matches(Context context) {
		List<Item> matches = new ArrayList<>();
		ItemType type = root.itemType();
		if (type == null)
			return matches;
		for (Item item : ItemStore.INSTANCE.all(type))
			if (filter == null || filter.test(context, item))
				matches.add(item);
		return matches;
	}
}
