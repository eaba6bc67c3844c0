// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query.ast;

public interface IStringField extends IField {
	IPredicate _eq(IInputArg value);

	IPredicate _in(String[] values);

	IStringField _lower();

	/** The index of the text in the value (-1 when absent). */
	INumericField _indexOf(String text);
}
