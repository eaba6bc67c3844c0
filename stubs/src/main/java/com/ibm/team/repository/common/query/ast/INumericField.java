// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query.ast;

public interface INumericField extends IField {
	IPredicate _eq(Number value);

	IPredicate _notEq(Number value);
}
