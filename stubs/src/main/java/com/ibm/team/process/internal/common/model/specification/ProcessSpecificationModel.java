// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** The root element (process-specification) of a process specification. */
public class ProcessSpecificationModel extends AbstractElement {

	public ProjectConfigurationElement getProjectConfiguration() {
		return getChild(ProjectConfigurationElement.class);
	}
}
