/*
 * Serves rows held in memory to an ODA consumer as a forward-only cursor. next() takes each
 * Object[] from the list's iterator until the list ends or the row limit is reached. The value
 * getters read the current row through value(), which checks the 1-based index against the
 * metadata and records for wasNull() whether the value was null. Typed getters then convert the
 * raw value: number() feeds the numeric ones and getTimestamp() feeds the date and time ones.
 * Name-based getters resolve the name with findColumn() first.
 */
package com.ibm.team.reports.common.oda.generic;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.eclipse.datatools.connectivity.oda.IBlob;
import org.eclipse.datatools.connectivity.oda.IClob;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Result of a GenericQuery: its rows, each an Object[] in column order. Values are converted on
 * read: numbers, booleans and timestamps from their own type or from text.
 */
class GenericResultSet implements IResultSet {

	private final GenericResultSetMetaData metaData;

	/**
	 * Single pass: rows already returned can't be read again, and getRow() counts them.
	 */
	private final Iterator<Object[]> rows;

	/**
	 * Row limit checked in next(); 0 or less means no limit.
	 */
	private int maxRows;

	/**
	 * 1-based number of the current row, 0 before the first call to next().
	 */
	private int row = 0;

	/**
	 * The row being read; it is null before next(), after the last row and after close(), and then
	 * value() throws.
	 */
	private Object[] current = null;

	/**
	 * Set by each value() call, so wasNull() reports only the most recent read.
	 */
	private boolean wasNull = false;

	GenericResultSet(GenericResultSetMetaData metaData, List<Object[]> rows, int maxRows) {
		this.metaData = metaData;
		this.rows = rows.iterator();
		this.maxRows = maxRows;
	}

	public IResultSetMetaData getMetaData() throws OdaException {
		return metaData;
	}

	public void close() throws OdaException {
		current = null;
	}

	/** 0 means no limit. */
	public void setMaxRows(int max) throws OdaException {
		maxRows = max;
	}

	/**
	 * With maxRows 2 the third call returns false even if more rows remain; row stays at 2, and
	 * current is cleared on every false result.
	 */
	public boolean next() throws OdaException {
		if ((maxRows > 0 && row >= maxRows) || !rows.hasNext()) {
			current = null;
			return false;
		}
		current = rows.next();
		row++;
		return true;
	}

	public int getRow() throws OdaException {
		return row;
	}

	private Object value(int index) throws OdaException {
		if (current == null) {
			throw new OdaException("No current row"); //$NON-NLS-1$
		}
		// Called for its check: it throws OdaException when index is below 1 or beyond the column
		// count.
		metaData.getColumnName(index);
		// A row shorter than the column count reads as null in its missing columns.
		Object value = index <= current.length ? current[index - 1] : null;
		wasNull = value == null;
		return value;
	}

	private Number number(int index) throws OdaException {
		Object value = value(index);
		// null passes through, so getInt and getDouble give 0 and wasNull() is true.
		if (value == null || value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof Boolean) {
			// A Boolean counts as 1 or 0.
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		try {
			// Text is trimmed, then parsed, so " 42 " gives 42 and "abc" gives an OdaException.
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new OdaException(e);
		}
	}

	public String getString(int index) throws OdaException {
		Object value = value(index);
		return value == null ? null : value.toString();
	}

	public String getString(String columnName) throws OdaException {
		return getString(findColumn(columnName));
	}

	public int getInt(int index) throws OdaException {
		Number value = number(index);
		// intValue truncates, so the text "3.9" reads as 3.
		return value == null ? 0 : value.intValue();
	}

	public int getInt(String columnName) throws OdaException {
		return getInt(findColumn(columnName));
	}

	public double getDouble(int index) throws OdaException {
		Number value = number(index);
		return value == null ? 0 : value.doubleValue();
	}

	public double getDouble(String columnName) throws OdaException {
		return getDouble(findColumn(columnName));
	}

	public BigDecimal getBigDecimal(int index) throws OdaException {
		Number value = number(index);
		// Other Number types go through toString, so the Double 0.1 gives a BigDecimal of exactly
		// 0.1.
		return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public BigDecimal getBigDecimal(String columnName) throws OdaException {
		return getBigDecimal(findColumn(columnName));
	}

	public Timestamp getTimestamp(int index) throws OdaException {
		Object value = value(index);
		if (value == null || value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) value).getTime());
		}
		// A number is taken as milliseconds since the epoch.
		if (value instanceof Number) {
			return new Timestamp(((Number) value).longValue());
		}
		try {
			// Other text must be in the JDBC timestamp escape format; anything else becomes an
			// OdaException.
			return Timestamp.valueOf(value.toString().trim());
		} catch (IllegalArgumentException e) {
			throw new OdaException(e);
		}
	}

	public Timestamp getTimestamp(String columnName) throws OdaException {
		return getTimestamp(findColumn(columnName));
	}

	public Date getDate(int index) throws OdaException {
		Timestamp value = getTimestamp(index);
		// Keeps the full millisecond value of the timestamp.
		return value == null ? null : new Date(value.getTime());
	}

	public Date getDate(String columnName) throws OdaException {
		return getDate(findColumn(columnName));
	}

	public Time getTime(int index) throws OdaException {
		Timestamp value = getTimestamp(index);
		return value == null ? null : new Time(value.getTime());
	}

	public Time getTime(String columnName) throws OdaException {
		return getTime(findColumn(columnName));
	}

	public boolean getBoolean(int index) throws OdaException {
		Object value = value(index);
		if (value == null || value instanceof Boolean) {
			// null reads as false.
			return Boolean.TRUE.equals(value);
		}
		// A number is true when its int value is non-zero, so 0.5 is false; text is true only for
		// "true" in any case, after trimming.
		return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.parseBoolean(value.toString().trim());
	}

	public boolean getBoolean(String columnName) throws OdaException {
		return getBoolean(findColumn(columnName));
	}

	public Object getObject(int index) throws OdaException {
		return value(index);
	}

	public Object getObject(String columnName) throws OdaException {
		return getObject(findColumn(columnName));
	}

	/**
	 * Large objects are not supported; these throw an unchecked exception, not OdaException.
	 */
	public IBlob getBlob(int index) throws OdaException {
		throw new UnsupportedOperationException();
	}

	public IBlob getBlob(String columnName) throws OdaException {
		throw new UnsupportedOperationException();
	}

	public IClob getClob(int index) throws OdaException {
		throw new UnsupportedOperationException();
	}

	public IClob getClob(String columnName) throws OdaException {
		throw new UnsupportedOperationException();
	}

	public boolean wasNull() throws OdaException {
		return wasNull;
	}

	public int findColumn(String columnName) throws OdaException {
		return metaData.findColumn(columnName);
	}
}
