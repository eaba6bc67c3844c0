// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.transport.registry;

import com.ibm.team.repository.common.TeamRepositoryException;

/** A service contributed by an extension: created from the class its element names. */
public interface IExtensionServiceElementDescriptor<T> {
	/** The service, created (and started) on first use. */
	T getImplementation() throws TeamRepositoryException;

	void start() throws TeamRepositoryException;

	void stop();
}
