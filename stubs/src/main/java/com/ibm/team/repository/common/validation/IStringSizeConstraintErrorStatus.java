// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.validation;

import org.eclipse.core.runtime.IStatus;

/** A string attribute value is longer than its maximum size. */
public interface IStringSizeConstraintErrorStatus extends IStatus {
	long getMaxSize();
}
