// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query.ast;

/** A value reached from the root item along a path of features. Comparisons match when any reached value matches. */
public interface IField extends ISelectionElement {
	/** True when the value is unset (or no value is reached). */
	IPredicate _isNull();
}
