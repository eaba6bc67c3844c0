// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query.ast;

/** A placeholder bound to an item handle (compared by item id). */
public interface IItemHandleInputArg extends IInputArg {
}
