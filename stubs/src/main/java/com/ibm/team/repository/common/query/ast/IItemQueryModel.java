// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query.ast;

/**
 * An item reached from the root item of a query (the root itself, or a referenced item). Query models are
 * interfaces extending this one: each path method without arguments names a feature of the item (a field, a
 * reference returning an item model, or a many-valued feature returning an {@link IManyQueryModel}).
 */
public interface IItemQueryModel {
	IUUIDField itemId();

	/** True when the reference is unset. Paths through it to fields of the referenced item see null when that item does not exist. */
	IPredicate _isNull();

	IPredicate _eq(IItemHandleInputArg item);

	IPredicate _in(IItemHandleInputArg[] items);
}
