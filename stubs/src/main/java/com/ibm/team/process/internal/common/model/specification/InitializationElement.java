// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.common.model.specification;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;

/** The initialization element of a project configuration. */
public class InitializationElement extends AbstractElement {

	/** The operation elements inside this element (directly or in wrapping elements), in document order. */
	public OperationBehaviorConfiguration[] getOperations() {
		List<OperationBehaviorConfiguration> operations = new ArrayList<>();
		collect(this, operations);
		return operations.toArray(new OperationBehaviorConfiguration[0]);
	}

	private static void collect(AbstractElement element, List<OperationBehaviorConfiguration> operations) {
		for (AbstractElement child : element.getChildElements()) {
			if (child instanceof OperationBehaviorConfiguration)
				operations.add((OperationBehaviorConfiguration) child);
			else
				collect(child, operations);
		}
	}
}
