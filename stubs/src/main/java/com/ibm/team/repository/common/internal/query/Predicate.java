// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.internal.query;

import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.ast.IPredicate;

/** A condition on the root item of a query. */
public final class Predicate implements IPredicate {

	interface Test {
		boolean test(Context context, Item root);
	}

	private final Test test;

	Predicate(Test test) {
		this.test = test;
	}

	boolean test(Context context, Item root) {
		return test.test(context, root);
	}

	@Override
	public IPredicate _and(IPredicate other) {
		Predicate second = (Predicate) other;
		return new Predicate((context, root) -> test(context, root) && second.test(context, root));
	}

	@Override
	public IPredicate _or(IPredicate other) {
		Predicate second = (Predicate) other;
		return new Predicate((context, root) -> test(context, root) || second.test(context, root));
	}
}
