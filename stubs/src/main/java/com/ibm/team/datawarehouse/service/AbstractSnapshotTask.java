// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service;

/** Base of the tasks that update snapshots. */
public abstract class AbstractSnapshotTask extends AbstractScheduledTask {
	/** The longest time in seconds between two snapshot updates: setting dw.snapshot.maxDelay, default one day. */
	public static long getMaxDelay() {
		return Long.getLong("dw.snapshot.maxDelay", 86400L).longValue(); //$NON-NLS-1$
	}
}
