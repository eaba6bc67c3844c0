// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service;

import java.net.URL;

/** A file or folder of the Cognos report server archive offered for download. */
public class CognosReportServerArchiveFileElementDescriptor {
	private final URL resourceURL;

	public CognosReportServerArchiveFileElementDescriptor(URL resourceURL) {
		this.resourceURL = resourceURL;
	}

	public URL getResourceURL() {
		return resourceURL;
	}
}
