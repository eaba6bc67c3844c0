// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.common;

public final class ProcessCommon {
	private ProcessCommon() {
	}

	/** The name of the property of the item interface, as used in fetch property lists. */
	public static String getPropertyName(Class<?> itemInterface, String feature) {
		return feature;
	}
}
