/*
 * Shared names for the reports snapshot, its VARIABLES table and that table's single column.
 */
package com.ibm.team.reports.service.internal.snapshot;

import com.ibm.team.datawarehouse.service.ISnapshotService;

public interface IReportsSnapshotService extends ISnapshotService
{
	final String SNAPSHOT_NAME = "REPORTS_SNAPSHOT";
	final String VARIABLES_TABLE = "VARIABLES";
	final String VARIABLE_COLUMN = "VARIABLE";
}
