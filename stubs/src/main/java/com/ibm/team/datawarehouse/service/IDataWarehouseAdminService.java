// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service;

import java.sql.Timestamp;

public interface IDataWarehouseAdminService extends ITransactionRunner {
	/** The SQL literal of the timestamp in the warehouse database's dialect. */
	String getTimestampLiteral(Timestamp timestamp);

	/** Whether TIMESTAMP fields are stored as long milliseconds. */
	boolean storesLongsForTimestamps();
}
