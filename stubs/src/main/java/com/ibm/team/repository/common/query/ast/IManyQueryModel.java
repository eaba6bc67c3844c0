// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query.ast;

/** A many-valued feature; a condition on its paths matches when any element matches. */
public interface IManyQueryModel {
	IPredicate _isEmpty();
}
