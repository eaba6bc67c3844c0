// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common.service;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;

public interface IDataWarehouseService {
	/** The snapshot with that name, or null when unknown. */
	ISnapshotDescriptor fetchSnapshotDescriptorByName(String name) throws TeamRepositoryException;

	/** The query service that runs data queries on repository-backed tables. */
	IQueryService getQueryService();
}
