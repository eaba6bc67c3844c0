/*
 * Base of ODA queries over one snapshot table. The consumer prepares the query text, sets
 * properties and parameters, and then calls executeQuery; that call builds column metadata from
 * the table's fields and wraps the subclass's rows in a GenericResultSet. Field selection walks
 * the table's field descriptors recursively, so fields of a referenced table take the place of the
 * reference field. close and clearInParameters drop the parameters but keep the properties.
 * getMetaData and getParameterMetaData throw OdaException for an unknown fact table, while
 * getTableDescriptor and the field helpers return null or an empty result instead.
 */
package com.ibm.team.reports.common.oda.generic;

import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.SortSpec;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;

/**
 * ODA query on one table of a snapshot; the subclass computes the rows in getValues. Properties (set
 * with setProperty, or as "name=value" lines of the query text): "fact" the table name,
 * "selectedFields" and "parameterFields" comma separated field names (a name may be qualified by its
 * table, "TABLE.FIELD"), "resultSetSize" (0 no rows, n the first n, -n the last n; default all),
 * "fromTime" and "toTime" (a JDBC timestamp "yyyy-mm-dd hh:mm:ss" or milliseconds).
 * Columns and parameters are the selected (for a PARAMETER data set: the parameter) fields and the
 * parameter fields in the order of the table's fields, referenced tables expanded in place;
 * parameter n (1-based) holds the value of the n-th parameter field.
 */
public abstract class GenericQuery implements IQuery {

	public static final String FACT = "fact"; //$NON-NLS-1$

	public static final String SELECTED_FIELDS = "selectedFields"; //$NON-NLS-1$

	public static final String PARAMETER_FIELDS = "parameterFields"; //$NON-NLS-1$

	public static final String RESULT_SET_SIZE = "resultSetSize"; //$NON-NLS-1$

	public static final String FROM_TIME = "fromTime"; //$NON-NLS-1$

	public static final String TO_TIME = "toTime"; //$NON-NLS-1$

	private final GenericConnection connection;

	private final DataSetType dataSetType;

	private final ISnapshotDescriptor snapshotDescriptor;

	/**
	 * Holds only values that passed setProperty. Because resultSetSize and the two times are
	 * parsed there before being stored, their getters can parse again without failing.
	 */
	private final Properties properties = new Properties();

	/**
	 * Parameter values keyed by 1-based id. A key may be larger than the number of parameter
	 * fields, and getParameterValues widens its array to fit it.
	 */
	private final Map<Integer, Object> parameters = new HashMap<Integer, Object>();

	/**
	 * Kept only so getEffectiveQueryText can return it; the properties read from the text live in
	 * properties.
	 */
	private String queryText = null;

	private int maxRows = 0;

	private SortSpec sortSpec = null;

	private QuerySpecification specification = null;

	/**
	 * The snapshot descriptor is fixed for the life of the query, so reading another snapshot
	 * needs a new query.
	 */
	public GenericQuery(GenericConnection connection, DataSetType dataSetType, ISnapshotDescriptor snapshotDescriptor) throws OdaException {
		this.connection = connection;
		this.dataSetType = dataSetType;
		this.snapshotDescriptor = snapshotDescriptor;
	}

	/** The rows of the query, each value in column order; null for none. */
	protected abstract List<Object[]> getValues() throws OdaException;

	protected GenericConnection getConnection() {
		return connection;
	}

	protected DataSetType getDataSetType() {
		return dataSetType;
	}

	/** The table named by "fact", or null when it is unset or unknown. */
	protected ITableDescriptor getTableDescriptor() {
		String fact = properties.getProperty(FACT);
		// The name is trimmed, so the property value " T " finds the table T.
		return fact == null ? null : snapshotDescriptor.getTableDescriptor(fact.trim());
	}

	protected Set<String> getSelectedFields() {
		return names(SELECTED_FIELDS);
	}

	protected Set<String> getParameterFields() {
		return names(PARAMETER_FIELDS);
	}

	protected boolean isSelectedField(IFieldDescriptor field, Set<String> selectedFields) {
		return isNamed(field, selectedFields);
	}

	protected boolean isParameterField(IFieldDescriptor field, Set<String> parameterFields) {
		return isNamed(field, parameterFields);
	}

	protected int getResultSetSize() {
		String size = properties.getProperty(RESULT_SET_SIZE);
		// Integer.MAX_VALUE means all rows when the property is unset. The value was already
		// checked in setProperty, so parseInt cannot fail here; for example, " -5 " gives -5.
		return size == null ? Integer.MAX_VALUE : Integer.parseInt(size.trim());
	}

	protected Timestamp getFromTime() {
		return timestamp(properties.getProperty(FROM_TIME));
	}

	protected Timestamp getToTime() {
		return timestamp(properties.getProperty(TO_TIME));
	}

	/** One value per parameter field (null when not set), or more when higher parameters were set. */
	protected Object[] getParameterValues() {
		// Starts from the number of parameter fields and raises it to the highest id set. With two
		// fields and ids 1 and 4 set, the array has length 4, holds values at 0 and 3, and has
		// nulls at 1 and 2.
		int count = fields(getParameterFields()).size();
		for (Integer id : parameters.keySet()) {
			count = Math.max(count, id.intValue());
		}
		Object[] values = new Object[count];
		for (Map.Entry<Integer, Object> entry : parameters.entrySet()) {
			// setParameter rejects ids below 1, so key minus one is never negative.
			values[entry.getKey().intValue() - 1] = entry.getValue();
		}
		return values;
	}

	private Set<String> names(String property) {
		// A LinkedHashSet drops duplicates and keeps first-seen order. Blank entries are skipped,
		// so "A, ,B,A" gives [A, B].
		Set<String> names = new LinkedHashSet<String>();
		String value = properties.getProperty(property);
		if (value != null) {
			for (String name : value.split(",")) { //$NON-NLS-1$
				if (name.trim().length() > 0) {
					names.add(name.trim());
				}
			}
		}
		return names;
	}

	private static boolean isNamed(IFieldDescriptor field, Set<String> names) {
		// A field matches by its bare name or as TABLE.FIELD. So "NAME" matches a field NAME in
		// any table reached, while "T.NAME" matches only in table T.
		return names.contains(field.getName()) || names.contains(field.getTableDescriptor().getName() + '.' + field.getName());
	}

	private static Timestamp timestamp(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		value = value.trim();
		// A value of digits with an optional minus sign is read as epoch milliseconds, so
		// "86400000" is one day after the epoch. Anything else must be in Timestamp.valueOf form.
		// Both parsers throw IllegalArgumentException on bad input, including a number too long
		// for a long, and setProperty relies on that.
		return value.matches("-?\\d+") ? new Timestamp(Long.parseLong(value)) : Timestamp.valueOf(value); //$NON-NLS-1$
	}

	/** The named fields of the table, in the order the query selects them. */
	private List<IFieldDescriptor> fields(Set<String> names) {
		List<IFieldDescriptor> fields = new ArrayList<IFieldDescriptor>();
		// Returns an empty list when the fact table is unknown, so callers that must fail call
		// table() first.
		ITableDescriptor table = getTableDescriptor();
		if (table != null) {
			collect(table, names, fields);
		}
		return fields;
	}

	private static void collect(ITableDescriptor table, Set<String> names, List<IFieldDescriptor> fields) {
		for (IFieldDescriptor field : table.getFieldDescriptors()) {
			// A field with a reference is never added itself. The walk descends into the
			// referenced table instead, which is how that table's fields appear in place of the
			// reference.
			if (field.getReference() != null) {
				collect(field.getReference(), names, fields);
			} else if (isNamed(field, names)) {
				fields.add(field);
			}
		}
	}

	private ITableDescriptor table() throws OdaException {
		ITableDescriptor table = getTableDescriptor();
		if (table == null) {
			// The message reads "No table null" when fact is unset.
			throw new OdaException("No table " + properties.getProperty(FACT) + " in snapshot " + snapshotDescriptor.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return table;
	}

	/** Reads the "name=value" lines of the query text; properties set with setProperty win. */
	public void prepare(String queryText) throws OdaException {
		// Stored even when null, which clears any earlier text.
		this.queryText = queryText;
		if (queryText == null) {
			return;
		}
		Properties text = new Properties();
		try {
			// Properties.load reads the text as a properties file, so "name: value" lines, "#"
			// comments and backslash escapes work as well as "name=value".
			text.load(new StringReader(queryText));
		} catch (IOException e) {
			throw new OdaException(e);
		}
		for (String name : text.stringPropertyNames()) {
			// Only names not yet set are copied, so neither setProperty values nor an earlier
			// prepare are overridden; a second prepare adds only new names. Each copied value goes
			// through setProperty and is validated there.
			if (properties.getProperty(name) == null) {
				setProperty(name, text.getProperty(name));
			}
		}
	}

	public String getEffectiveQueryText() {
		return queryText;
	}

	public void setAppContext(Object context) throws OdaException {
	}

	public void setProperty(String name, String value) throws OdaException {
		if (value == null) {
			// Removing a property restores its default: all rows for resultSetSize, and a null
			// result from getFromTime or getToTime.
			properties.remove(name);
			return;
		}
		try {
			// Only resultSetSize and the times are checked, and the parse result is thrown away. A
			// bad value throws NumberFormatException or IllegalArgumentException before anything
			// is stored, so the previous value stays.
			if (RESULT_SET_SIZE.equals(name)) {
				Integer.parseInt(value.trim());
			} else if (FROM_TIME.equals(name) || TO_TIME.equals(name)) {
				timestamp(value);
			}
		} catch (IllegalArgumentException e) {
			throw new OdaException(e);
		}
		properties.setProperty(name, value);
	}

	public void close() throws OdaException {
		// Properties and query text survive close, so the query can run again once parameters are
		// set anew.
		parameters.clear();
	}

	/** 0 means no limit. */
	public void setMaxRows(int max) throws OdaException {
		maxRows = max;
	}

	public int getMaxRows() throws OdaException {
		return maxRows;
	}

	public IResultSetMetaData getMetaData() throws OdaException {
		// Called only for its exception when the fact table is missing.
		table();
		// A PARAMETER data set reports its parameter fields as the columns; any other type reports
		// the selected fields.
		Set<String> names = dataSetType == DataSetType.PARAMETER ? getParameterFields() : getSelectedFields();
		List<IFieldDescriptor> fields = fields(names);
		return new GenericResultSetMetaData(fields.toArray(new IFieldDescriptor[fields.size()]));
	}

	public IResultSet executeQuery() throws OdaException {
		// The cast holds because getMetaData here returns a GenericResultSetMetaData; a subclass
		// that overrides getMetaData must keep that type.
		GenericResultSetMetaData metaData = (GenericResultSetMetaData) getMetaData();
		List<Object[]> rows = getValues();
		// Substitutes an empty list so GenericResultSet is never given null rows.
		return new GenericResultSet(metaData, rows == null ? Collections.<Object[]> emptyList() : rows, maxRows);
	}

	public void clearInParameters() throws OdaException {
		parameters.clear();
	}

	private void setParameter(int parameterId, Object value) throws OdaException {
		// Only the lower bound is checked. An id beyond the parameter fields is still stored and
		// widens the array from getParameterValues.
		if (parameterId < 1) {
			throw new OdaException("No parameter " + parameterId); //$NON-NLS-1$
		}
		parameters.put(Integer.valueOf(parameterId), value);
	}

	/** The 1-based index of the parameter field with that name. */
	public int findInParameter(String parameterName) throws OdaException {
		List<IFieldDescriptor> fields = fields(getParameterFields());
		for (int i = 0; i < fields.size(); i++) {
			// Matching goes through isNamed, so either "FIELD" or "TABLE.FIELD" finds the field.
			// When two tables share a field name, the bare name finds the first one in walk order.
			if (isNamed(fields.get(i), Collections.singleton(parameterName))) {
				return i + 1;
			}
		}
		throw new OdaException("No parameter " + parameterName); //$NON-NLS-1$
	}

	public void setInt(String parameterName, int value) throws OdaException {
		setInt(findInParameter(parameterName), value);
	}

	public void setInt(int parameterId, int value) throws OdaException {
		setParameter(parameterId, Integer.valueOf(value));
	}

	public void setDouble(String parameterName, double value) throws OdaException {
		setDouble(findInParameter(parameterName), value);
	}

	public void setDouble(int parameterId, double value) throws OdaException {
		setParameter(parameterId, Double.valueOf(value));
	}

	public void setBigDecimal(String parameterName, BigDecimal value) throws OdaException {
		setBigDecimal(findInParameter(parameterName), value);
	}

	public void setBigDecimal(int parameterId, BigDecimal value) throws OdaException {
		setParameter(parameterId, value);
	}

	public void setString(String parameterName, String value) throws OdaException {
		setString(findInParameter(parameterName), value);
	}

	public void setString(int parameterId, String value) throws OdaException {
		setParameter(parameterId, value);
	}

	public void setDate(String parameterName, Date value) throws OdaException {
		setDate(findInParameter(parameterName), value);
	}

	/** Dates and times are kept as timestamps, the kind of TIMESTAMP fields. */
	public void setDate(int parameterId, Date value) throws OdaException {
		// The Date keeps its millisecond value in the new Timestamp, so values set through setDate
		// and setTime are always stored as Timestamps.
		setParameter(parameterId, value == null ? null : new Timestamp(value.getTime()));
	}

	public void setTime(String parameterName, Time value) throws OdaException {
		setTime(findInParameter(parameterName), value);
	}

	public void setTime(int parameterId, Time value) throws OdaException {
		setParameter(parameterId, value == null ? null : new Timestamp(value.getTime()));
	}

	public void setTimestamp(String parameterName, Timestamp value) throws OdaException {
		setTimestamp(findInParameter(parameterName), value);
	}

	public void setTimestamp(int parameterId, Timestamp value) throws OdaException {
		setParameter(parameterId, value);
	}

	public void setBoolean(String parameterName, boolean value) throws OdaException {
		setBoolean(findInParameter(parameterName), value);
	}

	public void setBoolean(int parameterId, boolean value) throws OdaException {
		setParameter(parameterId, Boolean.valueOf(value));
	}

	public void setObject(String parameterName, Object value) throws OdaException {
		setObject(findInParameter(parameterName), value);
	}

	public void setObject(int parameterId, Object value) throws OdaException {
		setParameter(parameterId, value);
	}

	public void setNull(String parameterName) throws OdaException {
		setNull(findInParameter(parameterName));
	}

	public void setNull(int parameterId) throws OdaException {
		setParameter(parameterId, null);
	}

	public IParameterMetaData getParameterMetaData() throws OdaException {
		table();
		final List<IFieldDescriptor> fields = fields(getParameterFields());
		return new IParameterMetaData() {
			private IFieldDescriptor field(int index) throws OdaException {
				// Maps the 1-based index to a list position and rejects 0, negative numbers and
				// any index past the count.
				if (index < 1 || index > fields.size()) {
					throw new OdaException("No parameter " + index); //$NON-NLS-1$
				}
				return fields.get(index - 1);
			}

			public int getParameterCount() {
				return fields.size();
			}

			public int getParameterMode(int index) throws OdaException {
				// The call only checks the index; every valid index is an input parameter.
				field(index);
				return parameterModeIn;
			}

			public String getParameterName(int index) throws OdaException {
				return field(index).getName();
			}

			public int getParameterType(int index) throws OdaException {
				// The type code is the FieldKind ordinal plus one, so the first kind is 1 and
				// reordering the FieldKind constants changes every code.
				return field(index).getFieldKind().ordinal() + 1;
			}

			public String getParameterTypeName(int index) throws OdaException {
				return field(index).getFieldKind().name();
			}

			public int getPrecision(int index) throws OdaException {
				field(index);
				// Precision and scale are always -1 because the field descriptors provide neither.
				return -1;
			}

			public int getScale(int index) throws OdaException {
				field(index);
				return -1;
			}

			public int isNullable(int index) throws OdaException {
				field(index);
				return parameterNullable;
			}
		};
	}

	/** Kept only: the order comes from the table descriptors. */
	public void setSortSpec(SortSpec sortBy) throws OdaException {
		sortSpec = sortBy;
	}

	public SortSpec getSortSpec() throws OdaException {
		return sortSpec;
	}

	public void setSpecification(QuerySpecification querySpec) throws OdaException {
		// Stored and returned only; nothing in this class reads it.
		specification = querySpec;
	}

	public QuerySpecification getSpecification() {
		return specification;
	}

	public void cancel() throws OdaException {
		// Throws an unchecked exception rather than OdaException, so callers that catch only
		// OdaException do not catch it.
		throw new UnsupportedOperationException();
	}
}
