// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query;

import java.sql.Timestamp;

import com.ibm.team.repository.common.UUID;

/** A row of a data query; columns are numbered from 0 in selection order. Null numbers read as 0. */
public interface IDataRow {
	String getString(int column);

	/** Booleans read as 1 or 0. */
	int getInt(int column);

	long getLong(int column);

	double getDouble(int column);

	float getFloat(int column);

	Timestamp getTimestamp(int column);

	UUID getUUID(int column);
}
