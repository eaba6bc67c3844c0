// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query.ast;

/** A column of a data query: a field or an aggregate of one. */
public interface ISelectionElement {
}
