// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.migration.blackboard;

/** The properties of an imported item that its current item type does not know. */
public interface IUnknownProperties {
}
