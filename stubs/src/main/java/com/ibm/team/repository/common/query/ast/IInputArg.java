// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query.ast;

/** A placeholder of a query, bound by creation order to the arguments given when the query runs. */
public interface IInputArg {
}
