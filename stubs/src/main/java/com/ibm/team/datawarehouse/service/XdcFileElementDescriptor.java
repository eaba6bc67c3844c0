// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service;

/** An XML ODBC driver configuration file offered for download. */
public class XdcFileElementDescriptor {
	private final String fileId;
	private final String name;

	public XdcFileElementDescriptor(String fileId, String name) {
		this.fileId = fileId;
		this.name = name;
	}

	public String getFileId() {
		return fileId;
	}

	public String getName() {
		return name;
	}
}
