// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.common.model.settings;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** An operation element: the configured behaviour (e.g. followup actions) of one operation. */
public class OperationBehaviorConfiguration extends AbstractElement {

	public String getId() {
		return getAttribute("id"); //$NON-NLS-1$
	}
}
