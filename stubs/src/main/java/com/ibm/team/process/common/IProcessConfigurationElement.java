// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.common;

/** An element of the XML configuration given to an operation participant. */
public interface IProcessConfigurationElement {
	String getName();

	/** The attribute value, or null when the element has no such attribute. */
	String getAttribute(String name);

	IProcessConfigurationElement[] getChildren();
}
