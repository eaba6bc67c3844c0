// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service;

import java.sql.Connection;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Runs work on a JDBC connection to the warehouse database. */
public interface ITransactionRunner {
	interface IRunnable {
		Object run(Connection connection) throws TeamRepositoryException;
	}

	/** Runs the runnable on a read-only connection and returns its result. */
	Object read(IRunnable runnable) throws TeamRepositoryException;
}
