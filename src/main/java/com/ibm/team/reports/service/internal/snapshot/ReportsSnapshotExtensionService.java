/*
 * Gives the data warehouse the reports snapshot service by looking it up under its
 * IReportsSnapshotService interface through the inherited getService.
 */
package com.ibm.team.reports.service.internal.snapshot;

import com.ibm.team.datawarehouse.service.ISnapshotExtensionService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.repository.service.AbstractService;

public class ReportsSnapshotExtensionService extends AbstractService implements ISnapshotExtensionService
{
	public ISnapshotService getSnapshotService() 
	{
		return (ISnapshotService)getService(IReportsSnapshotService.class);
	}
}
