// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.json.JSONObject;

/** Gives the web UI the data it starts with. */
public interface IWebUIInitializer {
	JSONObject getInitializationData();
}
