// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common.internal.dto;

/** One recorded snapshot update run. */
public class EtlJobDTO {
	private final String snapshotName;
	private final long endTime;

	public EtlJobDTO(String snapshotName, long endTime) {
		this.snapshotName = snapshotName;
		this.endTime = endTime;
	}

	public String getSnapshotName() {
		return snapshotName;
	}

	public long getEndTime() {
		return endTime;
	}
}
