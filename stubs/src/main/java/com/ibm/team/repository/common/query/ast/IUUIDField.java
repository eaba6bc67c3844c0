// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query.ast;

import com.ibm.team.repository.common.UUID;

/** An item id; bound values may be UUIDs or item handles. */
public interface IUUIDField extends IField {
	IPredicate _eq(IInputArg value);

	IPredicate _in(UUID[] values);
}
