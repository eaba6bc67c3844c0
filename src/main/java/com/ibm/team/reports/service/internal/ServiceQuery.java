/*
 * Turns a report data set's table, selected fields, parameter values and time range into a query,
 * runs it and returns the rows as object arrays. Item tables are queried through the repository
 * query service with an IDataQuery. Other tables get a SQL string that runs on a warehouse
 * connection. Both paths start from collect, which walks the table and its references and fills
 * the select, join, parameter, group-by and order-by lists they share. SQL results are kept in a
 * static per-snapshot cache keyed by query text. That cache is guarded by one lock and dropped by
 * cleanCache or when the temp folder changes.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.datawarehouse.common.AggregationKind;
import com.ibm.team.datawarehouse.common.FieldFlags;
import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.OrderKind;
import com.ibm.team.datawarehouse.common.service.IDataWarehouseService;
import com.ibm.team.datawarehouse.service.IDataWarehouseAdminService;
import com.ibm.team.datawarehouse.service.ITransactionRunner;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.oda.generic.DataSetType;
import com.ibm.team.reports.common.oda.generic.GenericConnection;
import com.ibm.team.reports.common.oda.generic.GenericQuery;
import com.ibm.team.reports.common.oda.generic.GenericResultSetMetaData;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.reports.service.internal.util.DataMap;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.common.service.IQueryService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Queries data from the datawarehouse
 */
public class ServiceQuery extends GenericQuery {

	/**
	 * Cached result of one SQL run. size is the requested result size (positive for first rows,
	 * negative for last rows) and data holds the rows it produced. Custom serialization writes the
	 * size, then the row count, then each row's column count followed by its values.
	 */
	public static class QueryValues implements Serializable {
		private static final long serialVersionUID = 5669774599268356052L;
	
		public int size = 0;
		public List<Object[]> data = null;
		
		public QueryValues(int size, List<Object[]> data) {
			this.size = size;
			this.data = data;
		}
		
		/**
		 * Reads the layout that writeObject produces. A row count of 0 leaves data null, so an
		 * empty list comes back as null. Rows written with 0 columns are skipped, so the restored
		 * list can be shorter than the count.
		 */
		private void readObject(ObjectInputStream in) throws IOException,
				ClassNotFoundException {
			size = in.readInt();
	
			int rows = in.readInt();
			if (rows == 0) {
				return;
			}
			
			data = new ArrayList<Object[]>(rows);
			for (int i = 0; i < rows; i++) {
				int columns = in.readInt();
				if (columns == 0) {
					continue;
				}
				
				Object[] values = new Object[columns];
				for (int j = 0; j < columns; j++) {
					values[j]  = in.readObject();
				}
	
				data.add(values);
			}
		}
			
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(size);
	
			if (data != null) {
				out.writeInt(data.size());
	
				for (Object[] row : data) {
					// Null rows are written as 0 columns with no values, and readObject drops
					// them.
					if (row == null) {
						out.writeInt(0);
						continue;
					}
	
					out.writeInt(row.length);
					for (Object o : row) {
						out.writeObject(o);
					}
				}
			} else {
				out.writeInt(0);
			}
		}
	}

	/**
	 * Quoted form of the {Null} sentinel; a parameter value equal to either form selects rows
	 * where the field is null.
	 */
	private static final String QUOTED_NULL = "'{Null}'";  //$NON-NLS-1$

	/**
	 * Per snapshot name, the wall-clock time of the last cleanCache call; a result whose read
	 * started at or before it is not stored.
	 */
	private static final Map<String, Long> lastTimeCleared = new HashMap<String, Long>();
	/**
	 * Maps a snapshot name to a map from SQL text to cached result; new per-snapshot maps are
	 * DataMaps built with the temp folder current at creation.
	 */
	private static Map<String, Map<String, QueryValues>> resultSetCaches = new HashMap<String, Map<String, QueryValues>>();
	/**
	 * Temp folder the caches were built for; when the report service reports a different folder,
	 * every cache is cleared.
	 */
	private static String tempFolder = null;
	/**
	 * Guards lastTimeCleared, resultSetCaches and tempFolder.
	 */
	private static final Object lock = new Object();
	
	/**
	 * Drops one snapshot's cache and stamps the clear time, so a read already running against the
	 * old data does not store its result afterwards.
	 */
	public static void cleanCache(String snapshot) {
		synchronized (lock) {
			lastTimeCleared.put(snapshot, System.currentTimeMillis());
			resultSetCaches.remove(snapshot);
		}
	}
	
	private final IDataWarehouseService dataWarehouseService;
	private final IDataWarehouseAdminService dataWarehouseAdminService;
	private final IInternalReportService reportService;
	private final IProjectAreaHandle projectArea;
	/**
	 * When false, collect adds an archived = false filter for each ARCHIVED-flagged field that the
	 * user has not given as a parameter.
	 */
	private final boolean showArchived;

	public ServiceQuery(GenericConnection connection,
			DataSetType dataSetType, ISnapshotDescriptor snapshotDescriptor,
			IDataWarehouseService dataWarehouseService, 
			IDataWarehouseAdminService dataWarehouseAdminService,
			IInternalReportService reportService,
			IProjectAreaHandle projectArea,
			boolean showArchived)
			throws OdaException {
		super(connection, dataSetType, snapshotDescriptor);
		
		this.dataWarehouseService = dataWarehouseService;
		this.dataWarehouseAdminService = dataWarehouseAdminService;
		this.reportService = reportService;
		this.projectArea = projectArea;
		this.showArchived = showArchived;
	}

	/**
	 * Item descriptors are read through the repository query service; any other table is read
	 * through SQL against the warehouse.
	 */
	@Override
	protected List<Object[]> getValues() throws OdaException {
		ITableDescriptor table = getTableDescriptor();
		if (table instanceof IItemDescriptor) {
			return getRepositoryValues();
		}
		
		return getDatawarehouseValues();
	}

	/**
	 * Adds one select column per collected field to the repository query. For NORMAL data sets the
	 * column is wrapped in the aggregate named by its AggregationKind; PARAMETER data sets select
	 * plain columns. map must hold an IField for each field, as built in getDataQuery.
	 */
	@SuppressWarnings("boxing")
	private void appendFields(List<IFieldDescriptor> fields,
			List<IFieldDescriptor> orderByFields,
			IDataQuery query, 
			Map<IFieldDescriptor, IField> map) {
		if (fields == null) {
			return;
		}

		for (IFieldDescriptor field : fields) {

			if (getDataSetType() == DataSetType.NORMAL) {
				AggregationKind aggregationKind = field.getAggregationKind();
				if (aggregationKind == AggregationKind.NONE) {
					query.select(map.get(field));
				} else if (aggregationKind == AggregationKind.AVG) {
					query.select(query.avg(map.get(field)));
				} else if (aggregationKind == AggregationKind.MAX) {
					query.select(query.max(map.get(field)));
				} else if (aggregationKind == AggregationKind.MIN) {
					query.select(query.min(map.get(field)));
				} else if (aggregationKind == AggregationKind.SUM) {
					query.select(query.sum(map.get(field)));
				} else if (aggregationKind == AggregationKind.COUNT) {
					query.select(query.count(map.get(field)));
				} else {
					throw new IllegalStateException();
				}
			} else if (getDataSetType() == DataSetType.PARAMETER) {
				query.select(map.get(field));
			} else {
				throw new IllegalStateException();
			}
		}
	}
	
	/**
	 * Builds the comma-separated SQL select list into buffer. An aggregated field that is also an
	 * order field gets a one-letter alias so appendOrderBy can refer to it, e.g. SUM(A.X) AS B.
	 * Table and field aliases draw from the same letter sequence in context.
	 */
	private void appendFields(List<IFieldDescriptor> fields,
			List<IFieldDescriptor> orderByFields,
			StringBuffer buffer, 
			Map<Object, Object> context) {
		if (fields == null) {
			return;
		}

		for (IFieldDescriptor field : fields) {
			if (getDataSetType() == DataSetType.NORMAL) {
				if (buffer.length() > 0) {
					buffer.append(", "); //$NON-NLS-1$
				}

				AggregationKind aggregationKind = field.getAggregationKind();
				if (aggregationKind == AggregationKind.NONE) {
					buffer.append(getQualifiedName(field, context));
				} else {
					buffer.append(aggregationKind.toString());
					buffer.append('(');
					buffer.append(getQualifiedName(field, context));
					buffer.append(')');
					
					// The alias is created here, so this method must run before appendOrderBy on
					// the same context.
					if (orderByFields != null && orderByFields.contains(field)) {
						buffer.append(" AS "); //$NON-NLS-1$
						buffer.append(getFieldId(field, context, true));
					}
				}
			} else if (getDataSetType() == DataSetType.PARAMETER) {
				if (buffer.length() > 0) {
					buffer.append(", "); //$NON-NLS-1$
				}

				buffer.append(getQualifiedName(field, context));
			} else {
				throw new IllegalStateException();
			}
		}
	}
	
	/**
	 * Builds time >= from and time <= to predicates for whichever bounds are set and joins them
	 * with AND. Returns null when there is no time field or neither bound is set. The time field
	 * must map to an IDateTimeField.
	 */
	@SuppressWarnings("boxing")
	private IPredicate appendFromTo(IFieldDescriptor timeField, IDataQuery query, Map<IFieldDescriptor, IField> map) {
		if (timeField == null) {
			return null;
		}
		
		IPredicate fromPredicate = null;
		Timestamp fromTime = getFromTime();
		if (fromTime != null) {
			fromPredicate = ((IDateTimeField) map.get(timeField))._gtOrEq(fromTime);
		}
		
		IPredicate toPredicate = null;
		Timestamp toTime = getToTime();
		if (toTime != null) {
			toPredicate = ((IDateTimeField) map.get(timeField))._ltOrEq(toTime);
		}
		
		if (fromPredicate == null) {
			return toPredicate;
		}
		
		if (toPredicate == null) {
			return fromPredicate;
		}
		
		return fromPredicate._and(toPredicate);
	}

	/**
	 * SQL form of the time range, appended with AND into the WHERE buffer. TIMESTAMP columns
	 * compare against the warehouse's timestamp literal. Other kinds compare against epoch
	 * milliseconds, e.g. a from time one second after the epoch becomes >= 1000.
	 */
	@SuppressWarnings("boxing")
	private void appendFromTo(IFieldDescriptor timeField, StringBuffer buffer, Map<Object, Object> context) {
		if (timeField == null) {
			return;
		}
		
		Timestamp value = getFromTime();
		if (value != null) {
			if (buffer.length() > 0) {
				buffer.append(" AND "); //$NON-NLS-1$
			}
			
			buffer.append(getQualifiedName(timeField, context));
			buffer.append(" >= "); //$NON-NLS-1$
			if (timeField.getFieldKind().equals(FieldKind.TIMESTAMP)) {
				buffer.append(dataWarehouseAdminService.getTimestampLiteral(value));
			} else {
				buffer.append(value.getTime());
			}
		}

		value = getToTime();
		if (value != null) {
			if (buffer.length() > 0) {
				buffer.append(" AND "); //$NON-NLS-1$
			}
	
			buffer.append(getQualifiedName(timeField, context));
			buffer.append(" <= "); //$NON-NLS-1$
			if (timeField.getFieldKind().equals(FieldKind.TIMESTAMP)) {
				buffer.append(dataWarehouseAdminService.getTimestampLiteral(value));
			} else {
				buffer.append(value.getTime());
			}
		}
	}
	
	/**
	 * Groups by each collected field; a null list, meaning no grouping is needed, adds nothing.
	 */
	private void appendGroupBy(List<IFieldDescriptor> fields, IDataQuery query, Map<IFieldDescriptor, IField> map) {
		if (fields == null) {
			return;
		}

		for (IFieldDescriptor field : fields) {
			query.groupBy(map.get(field));
		}
	}

	private void appendGroupBy(List<IFieldDescriptor> fields, StringBuffer buffer, Map<Object, Object> context) {
		if (fields == null) {
			return;
		}

		for (IFieldDescriptor field : fields) {
			if (buffer.length() > 0) {
				buffer.append(", "); //$NON-NLS-1$
			}
	
			buffer.append(getQualifiedName(field, context));
		}
	}

	/**
	 * Adds an equality such as A.<field> = B.<key> between each join field and the key field of
	 * the table it references. Fields whose reference or key is missing are skipped. These
	 * conditions follow the parameter and time filters in the same WHERE buffer.
	 */
	private void appendJoins(List<IFieldDescriptor> fields, StringBuffer buffer, Map<Object, Object> context) {
		if (fields == null) {
			return;
		}

		for (IFieldDescriptor field : fields) {
			ITableDescriptor reference = field.getReference();
			if (reference == null) {
				continue;
			}
			
			IFieldDescriptor keyField = reference.getKeyFieldDescriptor();
			if (keyField == null) {
				continue;
			}
			
			if (buffer.length() > 0) {
				buffer.append(" AND "); //$NON-NLS-1$
			}

			buffer.append(getQualifiedName(field, context));
			buffer.append(" = "); //$NON-NLS-1$
			buffer.append(getQualifiedName(reference.getKeyFieldDescriptor(), context));
		}
	}

	/**
	 * Orders the repository query by each field's OrderKind, as given by the field's own table;
	 * fields with NONE are left out of the ordering.
	 */
	private void appendOrderBy(List<IFieldDescriptor> fields, IDataQuery query, Map<IFieldDescriptor, IField> map) {
		if (fields == null || fields.isEmpty()) {
			return;
		}
		
		for (IFieldDescriptor field : fields) {
			OrderKind kind = field.getTableDescriptor().getOrderKind(field);
			if (kind == OrderKind.NONE) {
				continue;
			} else if (kind == OrderKind.ASCENDING) {
				query.orderByAsc(map.get(field));
			} else if (kind == OrderKind.DESCENDING) {
				query.orderByDsc(map.get(field));
			} else {
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * SQL ORDER BY list. Unlike the repository form, a field with OrderKind NONE is still listed
	 * and sorted ascending. An aggregated field uses the alias made in appendFields when one
	 * exists (getFieldId with create false); otherwise the aggregate expression is repeated.
	 */
	private void appendOrderBy(List<IFieldDescriptor> fields,
			StringBuffer buffer, Map<Object, Object> context) {
		if (fields == null || fields.isEmpty()) {
			return;
		}

		for (IFieldDescriptor field : fields) {
			OrderKind kind = field.getTableDescriptor().getOrderKind(field);
			if (kind == OrderKind.NONE) {
				kind = OrderKind.ASCENDING;
			}
			
			if (buffer.length() > 0) {
				buffer.append(", "); //$NON-NLS-1$
			}
			
			AggregationKind aggregationKind = field.getAggregationKind();
			if (aggregationKind == AggregationKind.NONE) {
				buffer.append(getQualifiedName(field, context));
			} else {
				String id = getFieldId(field, context, false); 
				if (id == null) {
					buffer.append(aggregationKind.toString());
					buffer.append('(');
					buffer.append(getQualifiedName(field, context));
					buffer.append(')');
				} else {
					buffer.append(id);
				}
			}
			
			if (kind == OrderKind.ASCENDING) {
				buffer.append(" ASC"); //$NON-NLS-1$
			} else if (kind == OrderKind.DESCENDING) {
				buffer.append(" DESC"); //$NON-NLS-1$
			} else {
				throw new IllegalStateException();
			}
		}
	}

	
	/**
	 * Builds one predicate per parameter field and ANDs them; values is parallel to fields, so
	 * values.get(i) belongs to the i-th field. A value of {Null} or '{Null}' tests for null.
	 * String and UUID values are lists of quoted items, e.g. 'a','b' becomes _in(a, b), and a
	 * {Null} item adds OR is-null. A value that is empty or '' after expansion adds no predicate.
	 */
	private IPredicate appendParameters(List<IFieldDescriptor> fields, List<Object> values,
			IDataQuery query, 
			Map<IFieldDescriptor, IField> map) throws TeamRepositoryException {
		if (fields == null) {
			return null;
		}
		
		IPredicate predicate = null;
		int index = 0;
		for (IFieldDescriptor field : fields) {
			IField f = map.get(field);
			
			Object val = values.get(index);
			IPredicate p = null;
			if ("{Null}".equals(val) || QUOTED_NULL.equals(val)) { //$NON-NLS-1$
				p = f._isNull();
			} else if (f instanceof IStringField) {
				String str = (String) val;
				
				int flags = field.getFlags();
				// These flags mark values that may hold variables to resolve or prefixes to
				// expand, so such values go through resolveVariablesAndExpand first.
				if (((flags & FieldFlags.EXPAND) != 0) || 
					((flags & FieldFlags.PROJECT_AREA_NAME) != 0) || 
					((flags & FieldFlags.TEAM_AREA_NAME) != 0) || 
					((flags & FieldFlags.CONTRIBUTOR_NAME) != 0) || 
					((flags & FieldFlags.CONTRIBUTOR_USERID) != 0) || 
					((flags & FieldFlags.ITERATION_NAME) != 0) || 
					((flags & FieldFlags.ITERATION_ID) != 0)) {
					str = resolveVariablesAndExpand(field, str);
				}
				if (str.length() > 0 && !str.equals("''")) { //$NON-NLS-1$
					// Undoes quote doubling before tokenizing, because _in takes raw strings
					// rather than SQL literals.
					str = str.replace("''", "'");  //$NON-NLS-1$ //$NON-NLS-2$
					
					boolean containsNull = false;
					
					String[] vals = tokenize(str);
					List<String> strVals = new ArrayList<String>(vals.length);
					for (int i = 0; i < vals.length; i++) {
						if ("{Null}".equals(vals[i]) || QUOTED_NULL.equals(vals[i])) { //$NON-NLS-1$
							containsNull = true;
						} else {
							strVals.add(vals[i]);
						}
					}
					p = ((IStringField) f)._in(strVals.toArray(new String[strVals.size()]));
					if (containsNull) {
						p = p._or(f._isNull());
					}
				}
			} else if (f instanceof IBooleanField) {
				p = ((IBooleanField) f)._eq((Boolean) val);
				
				// For archived flags a null column also matches, so items without the attribute
				// still pass the filter.
				if ((field.getFlags() & FieldFlags.ARCHIVED) != 0) {
					p = p._or(f._isNull());
				}
			} else if (f instanceof INumericField) {
				p = ((INumericField) f)._eq((Number) val);
			} else if (f instanceof IUUIDField) {
				String str = (String) val;
				
				int flags = field.getFlags();
				if (((flags & FieldFlags.EXPAND) != 0) || 
					((flags & FieldFlags.PROJECT_AREA_ITEMID) != 0) || 
					((flags & FieldFlags.TEAM_AREA_ITEMID) != 0) || 
					((flags & FieldFlags.CONTRIBUTOR_ITEMID) != 0) || 
					((flags & FieldFlags.ITERATION_ITEMID) != 0)) {
					str = resolveVariablesAndExpand(field, str);
				}
				if (str.length() > 0 && !str.equals("''")) { //$NON-NLS-1$
					str = str.replace("''", "'");  //$NON-NLS-1$ //$NON-NLS-2$
					
					boolean containsNull = false;

					String[] vals = tokenize(str);
					List<UUID> uuidVals = new ArrayList<UUID>(vals.length);
					for (int i = 0; i < vals.length; i++) {
						if ("{Null}".equals(vals[i]) || QUOTED_NULL.equals(vals[i])) { //$NON-NLS-1$
							containsNull = true;
						} else {
							// Each item that is not the null sentinel must parse as a UUID;
							// valueOf gets the token as it stands.
							uuidVals.add(UUID.valueOf(vals[i]));
						}
					}

					p = ((IUUIDField) f)._in(uuidVals.toArray(new UUID[uuidVals.size()]));
					if (containsNull) {
						p = p._or(f._isNull());
					}
				}
			} else if (f instanceof IDateTimeField) {
				p = ((IDateTimeField) f)._eq((Timestamp) val);
			} else {
				throw new IllegalStateException();
			}
			
			if (p != null) {
				if (predicate == null) {
					predicate = p;
				} else {
					predicate = predicate._and(p);
				}
			}
			
			index++;
		}
	
		return predicate;
	}

	
	/**
	 * SQL form of appendParameters, appending field-and-expression pairs joined with AND into the
	 * WHERE buffer. Strings and UUIDs become IN lists of quoted literals, and TAGS fields become a
	 * LIKE pattern built by tags. Booleans become = 1 or = 0, timestamps the warehouse literal,
	 * and numbers their toString, e.g. an Integer 5 gives A.X = 5. An empty or '' list after
	 * quoting adds nothing.
	 */
	private void appendParameters(List<IFieldDescriptor> fields, List<Object> values, StringBuffer buffer, Map<Object, Object> context) throws TeamRepositoryException {
		if (fields == null) {
			return;
		}
		
		int index = 0;
		for (IFieldDescriptor field : fields) {
			String expr = null;
			
			Object val = values.get(index);
			
			FieldKind fieldKind = field.getFieldKind();
			if (fieldKind.equals(FieldKind.STRING) || fieldKind.equals(FieldKind.UUID)) {
				String str = (String) val;
				
				if ((field.getFlags() & FieldFlags.TAGS) != 0) {
					expr = " LIKE '" + tags(str) + '\'';
				} else {
					int flags = field.getFlags();
					// Because this path handles STRING and UUID alike, the item-id forms of
					// project area, team area, contributor and iteration are checked as well.
					if (((flags & FieldFlags.EXPAND) != 0) || 
							((flags & FieldFlags.PROJECT_AREA_NAME) != 0) || 
							((flags & FieldFlags.PROJECT_AREA_ITEMID) != 0) || 
							((flags & FieldFlags.TEAM_AREA_NAME) != 0) || 
							((flags & FieldFlags.TEAM_AREA_ITEMID) != 0) || 
							((flags & FieldFlags.CONTRIBUTOR_NAME) != 0) || 
							((flags & FieldFlags.CONTRIBUTOR_USERID) != 0) || 
							((flags & FieldFlags.CONTRIBUTOR_ITEMID) != 0) || 
							((flags & FieldFlags.ITERATION_NAME) != 0) || 
							((flags & FieldFlags.ITERATION_ID) != 0) || 
							((flags & FieldFlags.ITERATION_ITEMID) != 0)) {
						str = resolveVariablesAndExpand(field, str);
					}
					// quoteValues keeps only the quoted items and rejoins them, so text outside
					// quotes does not reach the SQL.
					str = quoteValues(str);
					if (str.length() > 0 && !str.equals("''")) { //$NON-NLS-1$
						expr = " IN (" + str + ")";	 //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			} else if (fieldKind.equals(FieldKind.BOOLEAN)) {
				expr = " = " + (((Boolean) val).booleanValue() ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (fieldKind.equals(FieldKind.TIMESTAMP)) {
				expr = " = " + dataWarehouseAdminService.getTimestampLiteral((Timestamp) val); //$NON-NLS-1$
			} else if (fieldKind.equals(FieldKind.INTEGER) || fieldKind.equals(FieldKind.LONG) || fieldKind.equals(FieldKind.DOUBLE) || fieldKind.equals(FieldKind.FLOAT)) {
				expr = " = " + val.toString(); //$NON-NLS-1$
			} else {
				throw new IllegalStateException();
			}
			
			if (expr != null) {
				if (buffer.length() > 0) {
					buffer.append(" AND "); //$NON-NLS-1$
				}
				buffer.append(getQualifiedName(field, context));
				buffer.append(expr);
			}
			
			index++;
		}
	}
	
	/**
	 * FROM list, where each table's qualified database name is followed by its alias, e.g. S.T A,
	 * S.U B. Aliases already given out by the select list are reused.
	 */
	private void appendTables(Set<ITableDescriptor> tables, StringBuffer buffer, Map<Object, Object> context) {
		if (tables == null) {
			return;
		}

		for (ITableDescriptor table : tables) {
			if (buffer.length() > 0) {
				buffer.append(", "); //$NON-NLS-1$
			}
			buffer.append(table.getQualifiedDbName());
			buffer.append(' ' + getTableId(table, context));
		}
	}
	
	/**
	 * Walks the table's fields depth first, following references, and fills the caller's lists;
	 * returns the time field to filter on, or null. index[0] is a cursor into getParameterValues()
	 * shared across the whole recursion, so parameter values are consumed in the order parameter
	 * fields are met. groupByFields and orderByFields are null when not needed, and stay null for
	 * referenced tables.
	 */
	@SuppressWarnings("unchecked")
	private IFieldDescriptor collect(
		ITableDescriptor table,
		List<IFieldDescriptor> selectFields,
		Set<ITableDescriptor> tables,
		List<IFieldDescriptor> joinFields,
		List<IFieldDescriptor> parameterFields,
		List<IFieldDescriptor> groupByFields,
		List<IFieldDescriptor> orderByFields,
		List<Object> parameterValues,
		int[] index) throws TeamRepositoryException {
		IFieldDescriptor timeField = null;
		
		tables.add(table);
		
		if (orderByFields != null) {
			// The table's own order fields come first; the non-aggregated ones also group, so
			// ordering by them stays valid next to aggregate columns.
			orderByFields.addAll(table.getOrderFieldDescriptors());
		}

		if (groupByFields != null) {
			for (IFieldDescriptor field : table.getOrderFieldDescriptors()) {
				if (field.getAggregationKind() == AggregationKind.NONE) {
					groupByFields.add(field);
				}
			}
		}
		
		// The shared TIME table of the common snapshot; a field that references it marks the time
		// dimension.
		ITableDescriptor timeTable = dataWarehouseService.fetchSnapshotDescriptorByName("COMMON_SNAPSHOT").getTableDescriptor("TIME"); //$NON-NLS-1$ //$NON-NLS-2$
		List<IFieldDescriptor> fields = table.getFieldDescriptors();
		for (IFieldDescriptor field : fields) {
			ITableDescriptor reference = field.getReference();
			if (reference == null) {
				// The first TIME-flagged plain field becomes the time field, unless an earlier
				// field already set one.
				if (timeField == null && (field.getFlags() & FieldFlags.TIME) != 0) {
					timeField = field;
				}
				
				if (isParameterField(field, getParameterFields())) {
					// Consumes the next parameter value. A null value adds a filter only for
					// project area fields, defaulting to the current project area. A String is
					// trimmed and skipped when empty or ''; any other value is used as it is. The
					// cursor advances whether or not a filter is added.
					Object val = getParameterValues()[index[0]];
					if (val == null) {
						if (((field.getFlags() & FieldFlags.PROJECT_AREA_NAME) != 0) || ((field.getFlags() & FieldFlags.PROJECT_AREA_ITEMID) != 0)) {
							parameterFields.add(field);
							parameterValues.add("'{Current Project Area}'"); //$NON-NLS-1$
						}
					} else if (val instanceof String) {
						String str = ((String) val).trim();
						if ((str.length() > 0) && !str.equals("''")) { //$NON-NLS-1$
							parameterFields.add(field);
							parameterValues.add(str);
						}
					} else {
						parameterFields.add(field);
						parameterValues.add(val);
					}
					index[0]++;
				} else if ((! showArchived) && ((field.getFlags() & FieldFlags.ARCHIVED) != 0)) {
					parameterFields.add(field);
					parameterValues.add(Boolean.FALSE);
				}
				
				if (getDataSetType() == DataSetType.NORMAL) {
					if (isSelectedField(field, getSelectedFields())) {
						selectFields.add(field);
						
						// In NORMAL mode each selected non-aggregated field is added to GROUP BY
						// once, so it can sit beside aggregate columns.
						if (field.getAggregationKind() == AggregationKind.NONE) {
							if (groupByFields != null && !groupByFields.contains(field)) {
								groupByFields.add(field);
							}
						}
					}
				} else if (getDataSetType() == DataSetType.PARAMETER) {
					if (isParameterField(field, getParameterFields())) {
						selectFields.add(field);
					}
				} else {
					throw new IllegalStateException();
				}
			} else {
				// A field that references the common TIME table becomes the time field when no
				// time field was found earlier in this table.
				if (timeField == null && reference == timeTable) {
					timeField = field;
				}
				
				IFieldDescriptor subTimeField = null;
				
				// The referenced table is collected into fresh lists, so its results can be
				// dropped as a whole when it contributes nothing.
				List<IFieldDescriptor> subSelectFields = new ArrayList<IFieldDescriptor>();
				Set<ITableDescriptor> subTables = new HashSet<ITableDescriptor>();
				List<IFieldDescriptor> subJoinFields = new ArrayList<IFieldDescriptor>();
				List<IFieldDescriptor> subParameterFields = new ArrayList<IFieldDescriptor>();
				List<IFieldDescriptor> subGroupByFields = groupByFields != null ? new ArrayList<IFieldDescriptor>() : null;
				List<IFieldDescriptor> subOrderByFields = orderByFields != null ? new ArrayList<IFieldDescriptor>() : null;
				List<Object> subParameterValues = new ArrayList<Object>();
				subTimeField = collect(reference, subSelectFields, subTables, subJoinFields, subParameterFields, subGroupByFields, subOrderByFields, subParameterValues, index);
				// A time field found in this table before the reference takes priority over one
				// from the referenced table.
				if (timeField != null) {
					subTimeField = null;
				}
				// A referenced table with nothing selected, ordered, filtered or timed adds no
				// join, but any parameter values it read have still advanced index.
				if (subSelectFields.isEmpty() && (subOrderByFields == null || subOrderByFields.isEmpty()) && subParameterFields.isEmpty() && subTimeField == null) {
					continue;
				}
				
				if (subTimeField != null) {
					timeField = subTimeField;
				}
				
				selectFields.addAll(subSelectFields);
				tables.addAll(subTables);
				// The reference field is added before the referenced table's own joins, so joins
				// run from outer to inner tables.
				joinFields.add(field);
				joinFields.addAll(subJoinFields);
				parameterFields.addAll(subParameterFields);
				if (groupByFields != null) {
					groupByFields.addAll(subGroupByFields);
				}
				if (orderByFields != null) {
					orderByFields.addAll(subOrderByFields);
				}
				parameterValues.addAll(subParameterValues);
			}
		}
		
		// This applies only at the top table: when nothing imposed an order and a selected field
		// carries the TIME flag, rows are ordered and grouped by the time field. For example,
		// selecting a TIME-flagged column with no order fields yields an ascending ORDER BY on the
		// time field.
		if (table == getTableDescriptor() && timeField != null && orderByFields != null && orderByFields.isEmpty()) {
			for (IFieldDescriptor field : selectFields) {
				if ((field.getFlags() & FieldFlags.TIME) != 0) {
					orderByFields.add(timeField);
					if (groupByFields != null && !groupByFields.contains(timeField)) {
						groupByFields.add(timeField);
					}
					break;
				}
			}
		}
		
		return timeField;
	}

	/**
	 * Builds the repository query for an item table from the same collected lists that
	 * getQueryString uses, then applies select, filter, group and order in that order.
	 */
	private IDataQuery getDataQuery() throws TeamRepositoryException {
		IItemDescriptor table = (IItemDescriptor) getTableDescriptor();
		
		List<IFieldDescriptor> selectFields = new ArrayList<IFieldDescriptor>();
		Set<ITableDescriptor> tables = new HashSet<ITableDescriptor>();
		List<IFieldDescriptor> joinFields = new ArrayList<IFieldDescriptor>();
		List<IFieldDescriptor> parameterFields = new ArrayList<IFieldDescriptor>();
		List<IFieldDescriptor> groupByFields = needGroupBy(table) ? new ArrayList<IFieldDescriptor>() : null;
		List<IFieldDescriptor> orderByFields = needOrderBy(table) ? new ArrayList<IFieldDescriptor>() : null;
		List<Object> parameterValues = new ArrayList<Object>();
		
		int[] index = new int[1];
		IFieldDescriptor timeField = collect(table, selectFields, tables, joinFields, parameterFields, groupByFields, orderByFields, parameterValues, index);
		
		IItemType itemType = table.getItemType();
		Map<IFieldDescriptor, IField> map = new HashMap<IFieldDescriptor, IField>();
		// Pairs field descriptors with the item type's selection fields by position, so both lists
		// must share one order; extra entries on the longer side are ignored.
		Iterator<IFieldDescriptor> i = table.getFieldDescriptors().iterator();
		Iterator<IField> j = table.getSelection().iterator();
		while (i.hasNext() && j.hasNext()) {
			map.put(i.next(), j.next());
		}
	    IDynamicItemQueryModel model = (IDynamicItemQueryModel) itemType.getQueryModel();

	    IDataQuery query = IDataQuery.FACTORY.newInstance(model);
	    
	    // Parameter data sets list the distinct values a parameter can take.
	    if (getDataSetType() == DataSetType.PARAMETER) {
	    	query.distinct();
	    }
	    
	    appendFields(selectFields, orderByFields, query, map); 
	    IPredicate parameters = appendParameters(parameterFields, parameterValues,  query, map);
	    IPredicate fromTo = appendFromTo(timeField, query, map);
	    IPredicate predicate = null;
	    // The parameter and time predicates are ANDed, and either may be null.
	    if (parameters == null) {
	    	predicate = fromTo;
	    } else if (fromTo == null) {
	    	predicate = parameters;
	    } else {
	    	predicate = parameters._and(fromTo);
	    }
	    if (predicate != null) {
	    	query.filter(predicate);
	    }
	    appendGroupBy(groupByFields, query, map);
	    appendOrderBy(orderByFields, query, map);

	    return query;
	}
	
	/**
	 * Runs the SQL query, or serves the rows from the cache. A size of 0 returns null, a positive
	 * size keeps the first size rows, and a negative size keeps the last -size rows.
	 */
	@SuppressWarnings("unchecked")
	private List<Object[]>getDatawarehouseValues() throws OdaException {
		final int size = getResultSetSize();
		if (size == 0) {
			return null;
		}
		
		try {
			String snapshot = getTableDescriptor().getSnapshotDescriptor().getName();
			final String query = getQueryString();
			
			QueryValues values = null;
			List<Object[]>data = null;

			// A new temp folder from the report service clears every snapshot cache before the
			// lookup.
			String tempFolder = reportService.getTempFolder();
			synchronized (lock) {
				if (! tempFolder.equals(ServiceQuery.tempFolder)) {
					resultSetCaches.clear();
					ServiceQuery.tempFolder = tempFolder;
				}
				
				Map<String, QueryValues> cache = resultSetCaches.get(snapshot);
				if (cache != null) {
					values = cache.get(query);
				}
			}
			
			// A cached result serves the request when both sizes have the same sign and the cached
			// one covers it. With cached 100 and requested 50, it returns subList(0, min(50,
			// rows)). With cached -100 and requested -20, it returns the last 20 rows through
			// subList(max(0, rows-20), rows). Both are views of the cached list.
			if (values != null && ((values.size > 0 && size > 0 && values.size >= size) || (values.size < 0 && size < 0 && values.size <= size))) {
				data = values.data == null ? null : size > 0 ? values.data.subList(0, Math.min(size, values.data.size())) : values.data.subList(Math.max(0, values.data.size() + size), values.data.size());
			} else {
				// The start time is taken before the read, so a cleanCache during the read keeps
				// this result out of the cache.
				long startTime = 0;
				synchronized (lock) {
					startTime = System.currentTimeMillis();
				}
				
				data = ((List<Object[]>) dataWarehouseAdminService.read(new ITransactionRunner.IRunnable() {
					@Override
					public Object run(Connection connection)
					throws TeamRepositoryException {
						try {
							Statement statement = null;
							ResultSet resultSet = null;
							try {
								statement = connection.createStatement();
								resultSet = statement.executeQuery(query);
								
								// Column types come from the data set's metadata, coded as the
								// FieldKind ordinal plus one.
								IResultSetMetaData metaData = getMetaData();
								LinkedList<Object[]>data = new LinkedList<Object[]>();
								
								int columnCount = metaData.getColumnCount();
								int recordCount = 0;
								while (resultSet.next()) {
									recordCount++;
									// With a positive size the loop stops after size rows. With a
									// negative size it keeps a sliding window: for size -3, the
									// fourth row removes the first and the count stays 3, so only
									// the last three rows remain.
									if (size > 0) {
										if (recordCount > size) {
											break;
										}
									} else if (size < 0) {
										if (recordCount > -size) {
											recordCount--;
											data.removeFirst();
										}
									}
									Object[] record = new Object[columnCount];
									for (int i = 0; i < columnCount; i++) {
										int columnType = metaData.getColumnType(i + 1);
										if (columnType == FieldKind.BOOLEAN.ordinal() + 1) {
											record[i] = resultSet.getInt(i + 1) != 0;
										} else if (columnType == FieldKind.STRING.ordinal() + 1) {
											record[i] = resultSet.getString(i + 1);
										} else if (columnType == FieldKind.INTEGER.ordinal() + 1) {
											record[i] = resultSet.getInt(i + 1);
										} else if (columnType == FieldKind.LONG.ordinal() + 1) {
											// LONG columns are narrowed to Integer, and FLOAT
											// columns are widened to Double.
											record[i] = new Integer((int) resultSet.getLong(i + 1));
										} else if (columnType == FieldKind.FLOAT.ordinal() + 1) {
											record[i] = new Double(resultSet.getFloat(i + 1));
										} else if (columnType == FieldKind.DOUBLE.ordinal() + 1) {
											record[i] = resultSet.getDouble(i + 1);
										} else if (columnType == FieldKind.TIMESTAMP.ordinal() + 1) {
											// Timestamps may be stored as epoch milliseconds in a
											// long column, as the admin service reports.
											if (dataWarehouseAdminService.storesLongsForTimestamps()) {
												record[i] = new Timestamp(resultSet.getLong(i + 1));
											} else {
												record[i] = resultSet.getTimestamp(i + 1);
											}
										} else if (columnType == FieldKind.UUID.ordinal() + 1) {
											record[i] = resultSet.getString(i + 1);
										} else {
											throw new IllegalArgumentException();
										}
									}
									
									data.addLast(record);
								}
								
								return data;
							} finally {
								if (resultSet != null) {
									resultSet.close();
								}
								if (statement != null) {
									statement.close();
								}
							}
						} catch (SQLException e) {
							throw new TeamRepositoryException(e);
						} catch (OdaException e) {
							throw new TeamRepositoryException(e);
						}
					}
				}));
				
				synchronized (lock) {
					values = new QueryValues(size, data);
					// The result is stored only if no clear happened since the read started.
					Long lastTimeCleared = ServiceQuery.lastTimeCleared.get(snapshot);
					if (lastTimeCleared == null || startTime > lastTimeCleared) {
						Map<String, QueryValues> cache = resultSetCaches.get(snapshot);
						if (cache == null) {
							cache = new DataMap<String, QueryValues>(ServiceQuery.tempFolder);
							resultSetCaches.put(snapshot, cache);
						}
						
						cache.put(query, values);
					}
				}
			}
			
			return data;
		} catch (TeamRepositoryException e) {
			Throwable cause = e.getCause();
			if (cause != null) {
				if (cause instanceof OdaException) {
					throw (OdaException) cause;
				}
		
				throw new OdaException(cause);
			}
			
			throw new OdaException(e);
		}
	}
	
	/**
	 * Returns the alias for a field's SQL expression, keyed in context by its qualified name. With
	 * create true, the next letter comes from the counter stored under the null key, which table
	 * aliases share; after tables A and B, the first field alias is C. Returns null when create is
	 * false and no alias exists.
	 */
	private String getFieldId(IFieldDescriptor field, Map<Object, Object> context, boolean create) {
		String qualifiedName = getQualifiedName(field, context);
		String id = (String) context.get(qualifiedName);
		if (id == null && create) {
			Character current = (Character) context.get(null);
			if (current == null) {
				current = 'A';
			} else {
				current = ((char) (current.charValue() + 1));
			}
			
			// Letters run from A to Y; needing a Z throws, which caps a query at 25 aliases.
			if (current.charValue() == 'Z') {
				throw new IllegalStateException(Messages.getString("ServiceQuery.29")); //$NON-NLS-1$
			}
			
			context.put(null, current);
			
			id = current.toString();
			context.put(qualifiedName, id);
		}
	
		return id;	
	}

	/**
	 * Caches the field's alias-qualified column name in context, such as A.<db name>, and gives
	 * its table an alias on first use.
	 */
	private String getQualifiedName(IFieldDescriptor field, Map<Object, Object> context) {
		String qualifiedName = (String) context.get(field);
		if (qualifiedName == null) {
			String id = getTableId(field.getTableDescriptor(), context);
			qualifiedName = id + '.' + field.getDbName();
			context.put(field, qualifiedName);
		}
	
		return qualifiedName;		
	}

	/**
	 * Builds SQL in the order SELECT, FROM, WHERE (parameters, time range, joins), GROUP BY, ORDER
	 * BY. All parts share one context, so each table and aggregate alias is given out once. The
	 * select list runs first so its aliases exist before ORDER BY uses them.
	 */
	private String getQueryString() throws TeamRepositoryException {
		ITableDescriptor table = getTableDescriptor();
		
		List<IFieldDescriptor> selectFields = new ArrayList<IFieldDescriptor>();
		Set<ITableDescriptor> tables = new HashSet<ITableDescriptor>();
		List<IFieldDescriptor> joinFields = new ArrayList<IFieldDescriptor>();
		List<IFieldDescriptor> parameterFields = new ArrayList<IFieldDescriptor>();
		List<IFieldDescriptor> groupByFields = needGroupBy(table) ? new ArrayList<IFieldDescriptor>() : null;
		List<IFieldDescriptor> orderByFields = needOrderBy(table) ? new ArrayList<IFieldDescriptor>() : null;
		List<Object> parameterValues = new ArrayList<Object>();
		
		int[] index = new int[1];
		IFieldDescriptor timeField = collect(table, selectFields, tables, joinFields, parameterFields, groupByFields, orderByFields, parameterValues, index);
		
		StringBuffer buffer = new StringBuffer("SELECT "); //$NON-NLS-1$
		if (getDataSetType() == DataSetType.PARAMETER) {
			buffer.append("DISTINCT "); //$NON-NLS-1$
		}
		Map<Object, Object> context = new HashMap<Object, Object>();
		
		StringBuffer fieldsBuffer = new StringBuffer();
		appendFields(selectFields, orderByFields, fieldsBuffer, context);
		// A query with no selected fields is rejected.
		if (fieldsBuffer.length() == 0) {
			throw new TeamRepositoryException(Messages.getString("ServiceQuery.28")); //$NON-NLS-1$
		}
		buffer.append(fieldsBuffer.toString());

		StringBuffer fromBuffer = new StringBuffer();
		appendTables(tables, fromBuffer, context);
		if (fromBuffer.length() > 0) {
			buffer.append(" FROM "); //$NON-NLS-1$
			buffer.append(fromBuffer.toString());
		}
		
		StringBuffer whereBuffer = new StringBuffer();
		appendParameters(parameterFields, parameterValues, whereBuffer, context);
		appendFromTo(timeField, whereBuffer, context);
		appendJoins(joinFields, whereBuffer, context);	
		if (whereBuffer.length() > 0) {
			buffer.append(" WHERE "); //$NON-NLS-1$
			buffer.append(whereBuffer.toString());
		}
		
		StringBuffer groupByBuffer = new StringBuffer();
		appendGroupBy(groupByFields, groupByBuffer, context);
		if (groupByBuffer.length() > 0) {
			buffer.append(" GROUP BY "); //$NON-NLS-1$
			buffer.append(groupByBuffer.toString());
		}

		StringBuffer orderByBuffer = new StringBuffer();
		appendOrderBy(orderByFields, orderByBuffer, context);
		if (orderByBuffer.length() > 0) {
			buffer.append(" ORDER BY "); //$NON-NLS-1$
			buffer.append(orderByBuffer.toString());
		}
		
		return buffer.toString();
}
	
	/**
	 * Reads pages of 512 rows from the repository query service. It follows the size rules of
	 * getDatawarehouseValues: first size rows, last -size rows, or null for 0. These rows are not
	 * cached.
	 */
	@SuppressWarnings("boxing")
	private List<Object[]>getRepositoryValues() throws OdaException {
		int size = getResultSetSize();
		if (size == 0) {
			return null;
		}

		try {
		    IDataQuery query = getDataQuery();
			
			GenericResultSetMetaData metaData = (GenericResultSetMetaData) getMetaData();
			
			LinkedList<Object[]> data = new LinkedList<Object[]>();
			
			int columnCount = metaData.getColumnCount();
			int recordCount = 0;
		    IQueryService service = dataWarehouseService.getQueryService();
			IDataQueryPage page = service.uncommittedQueryData(query, IQueryService.EMPTY_PARAMETERS, 512);
			for (;;){
				for (int i = 0; i < page.getSize(); i++) {
					IDataRow dataRow = page.getRow(i);
					 
					recordCount++;
					if (size > 0) {
						if (recordCount > size) {
							break;
						}
					} else if (size < 0) {
						if (recordCount > -size) {
							recordCount--;
							data.removeFirst();
						}
					}
					
					Object[] record = new Object[columnCount];
					
					for (int j = 0; j < columnCount; j++) {
						// Metadata columns are numbered from 1, while data row columns are
						// numbered from 0.
						int columnType = metaData.getColumnType(j + 1);
						int flags = metaData.getFieldFlags(j + 1);
						
						if (columnType == FieldKind.BOOLEAN.ordinal() + 1) {
							record[j] = dataRow.getInt(j) != 0;
						} else if (columnType == FieldKind.STRING.ordinal() + 1) {
							String s = dataRow.getString(j);
							if (s == null) {
								// A null string becomes the {Null} sentinel, which
								// appendParameters reads back as an is-null test.
								s = "{Null}"; //$NON-NLS-1$
							}
							record[j] = s;
						} else if (columnType == FieldKind.INTEGER.ordinal() + 1) {
							int value = dataRow.getInt(j);
							// CONVERT_TO_SECONDS divides positive millisecond values by 1000, e.g.
							// 90500 becomes 90; zero and negative values are kept as they are.
							if (value > 0 && ((flags & FieldFlags.CONVERT_TO_SECONDS) != 0)) {
								record[j] = value / 1000;
							} else {
								record[j] = value;
							}
						} else if (columnType == FieldKind.LONG.ordinal() + 1) {
							long value = dataRow.getLong(j);
							if (value > 0 && ((flags & FieldFlags.CONVERT_TO_SECONDS) != 0)) {
								record[j] = new Integer((int) (value / 1000));
							} else {
								record[j] = new Integer((int) value);
							}
						} else if (columnType == FieldKind.FLOAT.ordinal() + 1) {
							record[j] = new Double(dataRow.getFloat(j));
						} else if (columnType == FieldKind.DOUBLE.ordinal() + 1) {
							record[j] = dataRow.getDouble(j);
						} else if (columnType == FieldKind.TIMESTAMP.ordinal() + 1) {
							record[j] = dataRow.getTimestamp(j);
						} else if (columnType == FieldKind.UUID.ordinal() + 1) {
							String s = dataRow.getString(j);
							if (s == null) {
								s = "{Null}"; //$NON-NLS-1$
							}
							record[j] = s;
						} else {
							throw new IllegalArgumentException();
						}
					}
					
					data.addLast(record);
				}
				
				// The next page is fetched by token, starting at the position the page reports.
				boolean hasNext = page.hasNext();
				
				if (!hasNext) {
					break;
				}
				
				page = service.fetchPage(page.getToken(), 
						page.getNextStartPosition(),
						512);
			}
			return data;
		} catch (TeamRepositoryException e) {
			Throwable cause = e.getCause();
			if (cause != null) {
				if (cause instanceof OdaException) {
					throw (OdaException) cause;
				}
		
				throw new OdaException(cause);
			}
			
			throw new OdaException(e);
		}
	}
	
	/**
	 * Gives each table a one-letter alias on first use, taken from the shared counter under the
	 * null key; later calls return the same letter.
	 */
	private String getTableId(ITableDescriptor table, Map<Object, Object> context) {
		String id = (String) context.get(table);
		if (id == null) {
			Character current = (Character) context.get(null);
			if (current == null) {
				current = 'A';
			} else {
				current = ((char) (current.charValue() + 1));
			}
			
			if (current.charValue() == 'Z') {
				throw new IllegalStateException(Messages.getString("ServiceQuery.29")); //$NON-NLS-1$
			}
			
			context.put(null, current);
			
			id = current.toString();
			context.put(table, id);
		}
		
		return id;
	}

	/**
	 * NORMAL data sets need grouping when any order field or any selected plain field aggregates,
	 * in this table or any table reached through references. PARAMETER data sets never group.
	 */
	private boolean needGroupBy(ITableDescriptor table) {
		if (getDataSetType() == DataSetType.NORMAL) {
			for (IFieldDescriptor field : table.getOrderFieldDescriptors()) {
				if (field.getAggregationKind() != AggregationKind.NONE) {
					return true;
				}
			}
			
			List<IFieldDescriptor> fields = table.getFieldDescriptors();
			for (IFieldDescriptor refField : fields) {
				ITableDescriptor reference = refField.getReference();
				if (reference == null) {
					if (isSelectedField(refField, getSelectedFields())) {
						if (refField.getAggregationKind() != AggregationKind.NONE) {
							return true;
						}
					}
				} else {
					if (needGroupBy(reference)) {
						return true;
					}
				}
			}
			
			return false;
		} else if (getDataSetType() == DataSetType.PARAMETER) {
			return false;
		}
		
		throw new IllegalStateException();
	}
	
	/**
	 * Only NORMAL data sets order their rows.
	 */
	private boolean needOrderBy(ITableDescriptor table) {
		if (getDataSetType() == DataSetType.NORMAL) {
			return true;
		} else if (getDataSetType() == DataSetType.PARAMETER) {
			return false;
		}
		
		throw new IllegalStateException();
	}

	/**
	 * Parses a list of quoted items such as 'a','b''c' into an ordered set, keeping doubled quotes
	 * escaped and ignoring text outside quotes. Each item goes to reportService.resolveVariable
	 * with the field's flags. A null answer keeps the item; otherwise the non-null results replace
	 * it, with their quotes doubled. Returns the items requoted and joined with commas.
	 */
	private String resolveVariablesAndExpand(IFieldDescriptor field, String val) throws TeamRepositoryException {
		Set<String> vals = new LinkedHashSet<String>();
		StringBuffer token = null;
		char[] chars = val.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			
			if (token == null) {
				if (c == '\'') {
					token = new StringBuffer();
				}
			} else if (token != null) {
				if (c == '\'') {
					// A quote as the last character always closes the current item.
					if (i == chars.length - 1) {
						vals.add(token.toString());
						token = null;
						continue;
					}
					if (chars[i + 1] == '\'') {
						i++;
						token.append("''"); //$NON-NLS-1$
					} else {
						vals.add(token.toString());
						token = null;
					}
				} else {
					token.append(c);
				}
			}
		}

		Set<String> newVals = new LinkedHashSet<String>(vals.size());
		
		for (String v : vals) {
			String[] resolved = reportService.resolveVariable(projectArea, field.getFlags(), v);
			if (resolved != null) {
				for (String r : resolved) {
					if (r != null) {
						r = r.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
						newVals.add(r);
					}
				}
			} else {
				newVals.add(v);
			}
		}
		vals = newVals;

		newVals = new LinkedHashSet<String>(vals.size());
		
		// For EXPAND fields, runs a parameter query on the same fact for all values of this field.
		// Each value that starts with a chosen item and is not already chosen is added; with 'A'
		// chosen and values A, AB and C, the result is 'A','AB'.
		if ((field.getFlags() & FieldFlags.EXPAND) != 0) {
			try {
				IQuery q = getConnection().createQuery(DataSetType.PARAMETER);
				q.setProperty("fact", getTableDescriptor().getName()); //$NON-NLS-1$
				q.setProperty("parameterFields", field.getName()); //$NON-NLS-1$
				IResultSet r = q.executeQuery();

				while (r.next()) {
					String f = r.getString(field.getName());
					f = f.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
					if (vals.contains(f)) {
						continue;
					}
					
					for (String v : vals) {
						if (f.startsWith(v)) {
							newVals.add(f);
						}
					}
				}
			} catch (OdaException e) {
				// Repository errors raised inside the nested query arrive as the cause and are
				// rethrown directly.
				Throwable cause = e.getCause();
				if (cause instanceof TeamRepositoryException) {
					throw (TeamRepositoryException) cause;
				}
				
				throw new TeamRepositoryException(cause);
			}
		}
		
		StringBuffer newVal = new StringBuffer();
		for (String v : vals) {
			if (newVal.length() > 0) {
				newVal.append(',');
			}
			newVal.append("'" + v + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (String v : newVals) {
			if (newVal.length() > 0) {
				newVal.append(',');
			}
			newVal.append("'" + v + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return newVal.toString();
	}
	
	/**
	 * Builds a LIKE pattern from tag lists. Items are split on commas, trimmed, deduplicated and
	 * sorted, then each is wrapped in braces with % between them, so 'b, a','a' gives %{a}%,{b}%.
	 * Quotes are normalised so each ends up doubled exactly once in the SQL literal.
	 */
	private String tags(String val) {
		String[] tokens = tokenize(val);
		Set<String> uniqueTags = new HashSet<String>();
		for (String token : tokens) {
			String[] parts = token.split(","); //$NON-NLS-1$
			for (String part : parts) {
				uniqueTags.add(part.trim());
			}
		}
		
		List<String> sorted = new ArrayList<String>(uniqueTags);
		Collections.sort(sorted);
		
		StringBuffer result = new StringBuffer();
		result.append('%');
		boolean first = true;
		for (String t : sorted) {
			if (first) {
				first = false;
			} else {
				result.append(',');
			}
			result.append('{');
			result.append(t.replace("''", "'").replace("'", "''")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			result.append('}');
			result.append('%');
		}
		
		return result.toString();
	}
	
	/**
	 * Extracts quoted items and rejoins them with commas, keeping doubled quotes, so 'a' , 'b''c'
	 * gives 'a','b''c'. An item with no closing quote is dropped.
	 */
	private String quoteValues(String val) {
		StringBuilder result = new StringBuilder();
		StringBuilder token = null;
		char[] chars = val.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (token == null) {
				if (c == '\'') {
					token = new StringBuilder();
				}
			} else if (c == '\'') {
				if (i < chars.length - 1 && chars[i + 1] == '\'') {
					i++;
					token.append("''"); //$NON-NLS-1$
				} else {
					if (result.length() > 0) {
						result.append(',');
					}
					result.append('\'').append(token).append('\'');
					token = null;
				}
			} else {
				token.append(c);
			}
		}
		return result.toString();
	}
	
	/**
	 * Splits a list such as 'x','y' into x and y by stripping the outer quotes and splitting on
	 * ','. A value not quoted at both ends comes back trimmed, as one item.
	 */
	private String[] tokenize(String val) {
		val = val.trim();
		
		if (val.startsWith("'") && val.endsWith("'")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (val.startsWith("'")) { //$NON-NLS-1$
				val = val.substring(1);
			}
			if (val.endsWith("'")) { //$NON-NLS-1$
				val = val.substring(0, val.length() - 1);
			}
			return val.split("','"); //$NON-NLS-1$
		} else {
			return new String[] { val };
		}
	}
}
