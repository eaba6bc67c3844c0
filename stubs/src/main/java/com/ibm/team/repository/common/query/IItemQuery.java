// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.internal.query.ItemQuery;
import com.ibm.team.repository.common.query.ast.IInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;

/** A query for the handles of the items (of the model's root type) that match the filter. */
public interface IItemQuery {
	IFactory FACTORY = ItemQuery::new;

	interface IFactory {
		IItemQuery newInstance(IItemQueryModel rootModel);
	}

	/** Sets the filter; null means every item of the type. */
	void filter(IPredicate predicate);

	void distinct();

	IInputArg newStringArg();

	IInputArg newUUIDArg();

	IInputArg newBooleanArg();

	IInputArg newDateTimeArg();

	IItemHandleInputArg newItemHandleArg();
}
