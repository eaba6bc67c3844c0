// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query.ast;

public interface IBooleanField extends IField {
	IPredicate _eq(Boolean value);

	IPredicate _eq(IInputArg value);

	IPredicate _isFalse();
}
