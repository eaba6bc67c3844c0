// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.validation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.team.repository.common.IItemType;

/** Checks attribute values against the constraints of the item model. */
public interface IItemValidator {

	/** String attributes hold at most 250 characters, descriptions at most 32000. */
	IItemValidator INSTANCE = (type, propertyName, value) -> {
		long maxSize = "description".equals(propertyName) ? 32000 : 250; //$NON-NLS-1$
		if (!(value instanceof String) || ((String) value).length() <= maxSize)
			return Status.OK_STATUS;
		return new StringSizeError(type.getName() + '.' + propertyName + " is longer than " + maxSize, maxSize); //$NON-NLS-1$
	};

	IStatus validateAttribute(IItemType type, String propertyName, Object value);

	final class StringSizeError extends Status implements IStringSizeConstraintErrorStatus {
		private final long maxSize;

		StringSizeError(String message, long maxSize) {
			super(IStatus.ERROR, "com.ibm.team.repository", message); //$NON-NLS-1$
			this.maxSize = maxSize;
		}

		@Override
		public long getMaxSize() {
			return maxSize;
		}
	}
}
