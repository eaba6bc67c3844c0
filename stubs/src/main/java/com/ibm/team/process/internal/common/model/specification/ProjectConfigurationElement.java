// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** The project-configuration element of a process specification. */
public class ProjectConfigurationElement extends AbstractElement {

	public InitializationElement getInitialization() {
		return getChild(InitializationElement.class);
	}
}
