// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.links.common;

/** One end of a link. */
public interface IReference {
	boolean isItemReference();
}
