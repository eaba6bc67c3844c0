// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.transport;

/** Marks a service whose get&lt;Name&gt;/post&lt;Name&gt; methods are served over HTTP. */
public interface ITeamRestService {
}
