// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.internal.query;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISelectionElement;

/**
 * Rows of the selected values of the matching items: one row per item, or one per group of equal group-by values
 * when grouping or aggregating (one row for all items when aggregating without groups).
 */
public class DataQuery extends AbstractQuery implements IDataQuery {

	/** A column: a field, or an aggregate (AVG, MAX, MIN, SUM, COUNT) of it over a group. */
	static final class Column implements ISelectionElement {
		final QueryField field;
		final String function;

		Column(IField field, String function) {
			this.field = (QueryField) field;
			this.function = function;
		}

		Object value(Context context, List<Item> group) {
			if (function == null)
				return group.isEmpty() ? null : field.first(context, group.get(0));
			List<Object> values = new ArrayList<>();
			for (Item item : group)
				for (Object value : field.values(context, item))
					if (value != null)
						values.add(value);
			if (function.equals("COUNT")) //$NON-NLS-1$
				return Long.valueOf(values.size());
			if (values.isEmpty())
				return null;
			if (function.equals("MIN")) //$NON-NLS-1$
				return Collections.min(values, Context::compare);
			if (function.equals("MAX")) //$NON-NLS-1$
				return Collections.max(values, Context::compare);
			double sum = 0;
			boolean integral = true;
			for (Object value : values) {
				sum += ((Number) value).doubleValue();
				integral &= value instanceof Integer || value instanceof Long || value instanceof Short;
			}
			if (function.equals("AVG")) //$NON-NLS-1$
				return Double.valueOf(sum / values.size());
			return integral ? (Object) Long.valueOf((long) sum) : (Object) Double.valueOf(sum);
		}
	}

	public static final class DataRow implements IDataRow {
		final Object[] values;
		final List<Item> group;

		DataRow(Object[] values, List<Item> group) {
			this.values = values;
			this.group = group;
		}

		private double number(int column) {
			Object value = values[column];
			return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0)
					: value instanceof Date ? ((Date) value).getTime() : value == null ? 0 : ((Number) value).doubleValue();
		}

		@Override
		public String getString(int column) {
			Object value = values[column];
			return value == null ? null : value instanceof UUID ? ((UUID) value).getUuidValue() : value.toString();
		}

		@Override
		public int getInt(int column) {
			return (int) number(column);
		}

		@Override
		public long getLong(int column) {
			return (long) number(column);
		}

		@Override
		public double getDouble(int column) {
			return number(column);
		}

		@Override
		public float getFloat(int column) {
			return (float) number(column);
		}

		@Override
		public Timestamp getTimestamp(int column) {
			Object value = values[column];
			return value == null ? null : new Timestamp(((Date) value).getTime());
		}

		@Override
		public UUID getUUID(int column) {
			return Context.id(values[column]);
		}
	}

	private final List<Column> columns = new ArrayList<>();
	private final List<QueryField> groupBy = new ArrayList<>();
	private final List<QueryField> orderBy = new ArrayList<>();
	private final List<Boolean> ascending = new ArrayList<>();

	public DataQuery(IItemQueryModel rootModel) {
		super(rootModel);
	}

	@Override
	public void select(ISelectionElement element) {
		columns.add(element instanceof Column ? (Column) element : new Column((IField) element, null));
	}

	@Override
	public ISelectionElement avg(IField field) {
		return new Column(field, "AVG"); //$NON-NLS-1$
	}

	@Override
	public ISelectionElement max(IField field) {
		return new Column(field, "MAX"); //$NON-NLS-1$
	}

	@Override
	public ISelectionElement min(IField field) {
		return new Column(field, "MIN"); //$NON-NLS-1$
	}

	@Override
	public ISelectionElement sum(IField field) {
		return new Column(field, "SUM"); //$NON-NLS-1$
	}

	@Override
	public ISelectionElement count(IField field) {
		return new Column(field, "COUNT"); //$NON-NLS-1$
	}

	@Override
	public void groupBy(IField field) {
		groupBy.add((QueryField) field);
	}

	@Override
	public void orderByAsc(IField field) {
		orderBy.add((QueryField) field);
		ascending.add(Boolean.TRUE);
	}

	@Override
	public void orderByDsc(IField field) {
		orderBy.add((QueryField) field);
		ascending.add(Boolean.FALSE);
	}

	public List<DataRow> run(Object[] arguments) throws TeamRepositoryException {
		Context context = context(arguments);
		boolean grouped = !groupBy.isEmpty();
		for (Column column : columns)
			grouped |= column.function != null;
		Map<List<Object>, List<Item>> groups = new LinkedHashMap<>();
		for (Item item : matches(context)) {
			List<Object> key = new ArrayList<>();
			if (grouped) {
				for (QueryField field : groupBy)
					key.add(field.first(context, item));
			} else {
				key.add(item.getItemId());
			}
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
		}
		if (grouped && groupBy.isEmpty() && groups.isEmpty())
			groups.put(Collections.emptyList(), Collections.emptyList());
		List<DataRow> rows = new ArrayList<>();
		Set<List<Object>> seen = new HashSet<>();
		for (List<Item> group : groups.values()) {
			Object[] values = new Object[columns.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = columns.get(i).value(context, group);
			if (!distinct || seen.add(Arrays.asList(values)))
				rows.add(new DataRow(values, group));
		}
		for (int i = orderBy.size() - 1; i >= 0; i--)
			rows.sort(order(context, orderBy.get(i), ascending.get(i).booleanValue()));
		return rows;
	}

	/** Orders by the first column showing the field (aggregated or not), else by the field's value; nulls last. */
	private Comparator<DataRow> order(Context context, QueryField field, boolean up) {
		int index = -1;
		for (int i = columns.size() - 1; i >= 0; i--)
			if (columns.get(i).field == field)
				index = i;
		int column = index;
		Comparator<Object> values = (a, b) -> a == null ? (b == null ? 0 : 1) : b == null ? -1 : Context.compare(a, b);
		Comparator<DataRow> rows = Comparator.comparing(
				row -> column >= 0 ? row.values[column] : row.group.isEmpty() ? null : field.first(context, row.group.get(0)),
				values);
		return up ? rows : rows.reversed();
	}
}
