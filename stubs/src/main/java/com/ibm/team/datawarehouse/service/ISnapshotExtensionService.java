// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service;

/** A contribution of a snapshot: hands out the service that supplies its data. */
public interface ISnapshotExtensionService {
	ISnapshotService getSnapshotService();
}
