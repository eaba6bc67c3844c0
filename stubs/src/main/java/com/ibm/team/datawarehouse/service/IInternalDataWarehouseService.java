// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service;

import java.util.List;

import com.ibm.team.datawarehouse.common.internal.dto.EtlJobDTO;
import com.ibm.team.datawarehouse.common.service.IDataWarehouseService;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Administration of the snapshots and of the warehouse database. */
public interface IInternalDataWarehouseService extends IDataWarehouseService {
	enum ProviderType {
		local, remote
	}

	/** The database that holds the reporting data. */
	final class DataSource {
		private final String url;

		public DataSource(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof DataSource && ((DataSource) other).url.equals(url);
		}

		@Override
		public int hashCode() {
			return url.hashCode();
		}

		@Override
		public String toString() {
			return url;
		}
	}

	/** Told about snapshot events; after an update the event is "Normal Update". */
	interface IListener {
		void handleEvent(String snapshotName, String event);
	}

	ProviderType getProviderType();

	DataSource getReportingDataSource();

	/** The recorded update runs of the snapshot (all snapshots when null), newest first unless oldestFirst; at most maxResults when positive. */
	EtlJobDTO[] fetchEtlJobHistory(String snapshotName, int maxResults, boolean oldestFirst) throws TeamRepositoryException;

	void appendSnapshotListener(IListener listener);

	void removeSnapshotListener(IListener listener);

	String[] fetchAllSnapshotNames() throws TeamRepositoryException;

	void createAllSnapshotSchemas() throws TeamRepositoryException;

	void createSnapshotSchema(String snapshotName) throws TeamRepositoryException;

	void updateAllSnapshotData() throws TeamRepositoryException;

	void updateSnapshotData(String snapshotName) throws TeamRepositoryException;

	/** recordCount limits the rows written per table; 0 or less means all. */
	void exportAllSnapshotData(String filePath, long recordCount) throws TeamRepositoryException;

	void exportSnapshotData(String snapshotName, String filePath, long recordCount) throws TeamRepositoryException;

	/** Replaces the data of each table in the file; recordCount limits the rows read per table. */
	void importSnapshotData(String filePath, long recordCount) throws TeamRepositoryException;

	List<XdcFileElementDescriptor> getXdcFileDescriptors() throws TeamRepositoryException;

	IRemoteSnapshotService[] fetchRemoteSnapshotServices() throws TeamRepositoryException;

	List<CognosReportServerArchiveFileElementDescriptor> getCognosReportServerArchiveFileDescriptors() throws TeamRepositoryException;
}
