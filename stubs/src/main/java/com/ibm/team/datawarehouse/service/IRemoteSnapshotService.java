// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service;

import java.util.List;
import java.util.zip.ZipOutputStream;

import com.ibm.team.repository.common.TeamRepositoryException;

/** A snapshot served by another server. */
public interface IRemoteSnapshotService {
	String getSnapshotName();

	boolean canRun();

	/** Writes the XDC file with that id into the current zip entry; false when this snapshot has none. */
	boolean exportXdcForDownload(String fileId, ZipOutputStream zip, List<String> serverVariables) throws TeamRepositoryException;
}
