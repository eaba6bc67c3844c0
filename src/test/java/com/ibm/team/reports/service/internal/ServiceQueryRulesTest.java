/*
 * Tests the reports data driver's query rules against a snapshot built once per class.
 * createSnapshot registers a snapshot whose in-memory service yields fixed PROJ and WORK rows,
 * attaches two hand-built tables to its descriptor and fills it by an update. Each test opens a
 * connection the way the report engine does (query), sets properties and parameter values, runs
 * it, and compares rows flattened to "a|b" strings (rows). All tests share the server's state
 * through dw, and results may come from the driver's per-snapshot cache until cleanCache clears
 * it.
 */
package com.ibm.team.reports.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;

import com.ibm.team.datawarehouse.common.AggregationKind;
import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.FieldFlags;
import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.OrderKind;
import com.ibm.team.datawarehouse.common.internal.FieldDescriptor;
import com.ibm.team.datawarehouse.common.internal.SnapshotDescriptor;
import com.ibm.team.datawarehouse.common.internal.TableDescriptor;
import com.ibm.team.datawarehouse.service.AbstractSnapshotService;
import com.ibm.team.datawarehouse.service.AbstractTableDescriptorFactory;
import com.ibm.team.datawarehouse.service.IDataWarehouseAdminService;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.internal.DataWarehouseService;
import com.ibm.team.reports.common.oda.generic.DataSetType;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * The query-building rules of the reports data driver, driven as BIRT drives it: a snapshot whose fact table WORK
 * refers to PROJ (key KEY), sums SIZE and orders by that sum, descending.
 */
public class ServiceQueryRulesTest {

	/**
	 * Logging out after every test keeps a login left by a failed test from resolving {Current
	 * Contributor} in the next one.
	 */
	@After
	public void logout() {
		com.ibm.team.repository.service.AbstractService.logout();
	}

	/**
	 * The server keeps its state for the whole JVM run, so this name is checked before building
	 * and the snapshot is built at most once.
	 */
	private static final String SNAPSHOT = "RULES_SNAPSHOT";

	/**
	 * Set by createSnapshot and used later by load to import replacement rows.
	 */
	private static DataWarehouseService dw;

	/** A column that may be aggregated or refer to another table. */
	static final class Field extends FieldDescriptor {
		/**
		 * NONE makes the field a plain grouping column; SUM (as on SIZE) makes the driver sum it
		 * over each group.
		 */
		private final AggregationKind aggregation;
		/**
		 * Non-null only on WORK.PROJ, which makes the driver join PROJ so that PROJ's NAME can be
		 * selected from a WORK query.
		 */
		private final ITableDescriptor reference;

		Field(String name, FieldKind kind, int flags, AggregationKind aggregation, ITableDescriptor reference) {
			super(name, kind, flags);
			this.aggregation = aggregation;
			this.reference = reference;
		}

		@Override
		public AggregationKind getAggregationKind() {
			return aggregation;
		}

		@Override
		public ITableDescriptor getReference() {
			return reference;
		}
	}

	/** A table with a key and order fields (descending). */
	static final class Table extends TableDescriptor.Data {
		private final IFieldDescriptor key;
		private final List<IFieldDescriptor> order;

		/**
		 * key and order are indices into fields: key -1 means no key field, and for WORK the order
		 * {4} picks SIZE.
		 */
		Table(String name, SnapshotDescriptor snapshot, int key, int[] order, IFieldDescriptor... fields) {
			super(name, snapshot, fields);
			this.key = key < 0 ? null : fields[key];
			this.order = new ArrayList<IFieldDescriptor>();
			for (int i : order)
				this.order.add(fields[i]);
		}

		@Override
		public IFieldDescriptor getKeyFieldDescriptor() {
			return key;
		}

		@Override
		public List<IFieldDescriptor> getOrderFieldDescriptors() {
			return order;
		}

		@Override
		public OrderKind getOrderKind(IFieldDescriptor field) {
			// Every order field sorts descending and every other field is unordered; for WORK that
			// means SIZE only.
			return order.contains(field) ? OrderKind.DESCENDING : OrderKind.NONE;
		}
	}

	/**
	 * Builds a plain, unaggregated field with no reference.
	 */
	private static Field field(String name, FieldKind kind, int flags) {
		return new Field(name, kind, flags, AggregationKind.NONE, null);
	}

	@BeforeClass
	public static void createSnapshot() throws Exception {
		dw = (DataWarehouseService) TestServer.service(IInternalDataWarehouseService.class);
		// A second class in the same run finds the snapshot already there and reuses its data.
		if (dw.fetchSnapshotDescriptorByName(SNAPSHOT) != null)
			return;
		final String pa = TestServer.projectArea().getName();
		final Map<String, String[]> data = new HashMap<String, String[]>();
		// Each row is "KEY;NAME", matching PROJ's two fields in order.
		data.put("PROJ", new String[] { "P1;Alpha", "P2;Alpha/Sub", "P3;Beta" });
		// Each value follows WORK's field order: ID;PROJ;OWNER;PA;SIZE;ARCHIVED;TAGS;DONE. Summed
		// per project, P1 gives 3+5=8, P2 gives 7, or 7+11=18 with the archived w4, and P3 gives
		// 13; w5 also has a quote in its owner and another project area.
		data.put("WORK", new String[] { "w1;P1;alice;" + pa + ";3;0;{a},{b};2020-01-01 00:00:00",
				"w2;P1;bob;" + pa + ";5;0;{b};2020-02-01 00:00:00", "w3;P2;alice;" + pa + ";7;0;{c};2020-03-01 00:00:00",
				"w4;P2;bob;" + pa + ";11;1;{a};2020-04-01 00:00:00", "w5;P3;o'neil;Other;13;0;{d};2020-05-01 00:00:00" });
		// the rows of a table; those of WORK (which has a TIME field) only within the update's time range
		final AbstractSnapshotService service = new AbstractSnapshotService() {
			@Override
			protected Object[][] fetchData(IDataDescriptor table, IFieldDescriptor[] selectedFields, IFieldDescriptor[] parameterFields,
					Object[][] parameterValues, int size, int position, IFieldDescriptor timeField, Timestamp from, Timestamp to) {
				// Ignores the selected and parameter fields, size and position, and returns every
				// row of the table as split strings.
				List<Object[]> rows = new ArrayList<Object[]>();
				for (String row : data.getOrDefault(table.getName(), new String[0])) {
					String[] values = row.split(";");
					// Only a table with a time field has its time read, from the row's last value.
					Timestamp done = timeField == null ? null : Timestamp.valueOf(values[values.length - 1]);
					// Keeps a timed row when it is after from (or from is null) and not after to,
					// so each update takes only the rows inside its window.
					if (done == null || ((from == null || done.after(from)) && !done.after(to)))
						rows.add(values);
				}
				return rows.toArray(new Object[rows.size()][]);
			}
		};
		// The factory adds NOTE, a table whose rows load replaces, and PEOPLE, read from
		// contributor items.
		dw.addSnapshot(SNAPSHOT, () -> service, new AbstractTableDescriptorFactory() {
			@Override
			protected void createTableDescriptors() {
				createDataDescriptor("NOTE", new IFieldDescriptor[] { createFieldDescriptor("TEXT", FieldKind.STRING, 0) });
				// modified is flagged CONVERT_TO_SECONDS;
				// repositoryTablesRunDataQueriesWithTheSameParameterRules expects the item's
				// milliseconds divided by 1000.
				createItemDescriptor("PEOPLE", Contributor.ITEM_TYPE, new IFieldDescriptor[] { createFieldDescriptor("userId", FieldKind.STRING, 0),
						createFieldDescriptor("modified", FieldKind.LONG, FieldFlags.CONVERT_TO_SECONDS) });
			}
		});
		// Fetched after addSnapshot so the hand-built tables can be attached to the registered
		// descriptor.
		SnapshotDescriptor snapshot = (SnapshotDescriptor) dw.fetchSnapshotDescriptorByName(SNAPSHOT);
		// PROJ's key is KEY (index 0), which WORK.PROJ values refer to; NAME is flagged EXPAND, so
		// a filter value also matches names that start with it.
		Table proj = new Table("PROJ", snapshot, 0, new int[0], field("KEY", FieldKind.STRING, 0),
				field("NAME", FieldKind.STRING, FieldFlags.EXPAND));
		snapshot.addTableDescriptor(proj);
		// WORK has no key and is ordered by SIZE (index 4); the field order must match the value
		// order of the rows in data.
		snapshot.addTableDescriptor(new Table("WORK", snapshot, -1, new int[] { 4 }, field("ID", FieldKind.STRING, 0),
				new Field("PROJ", FieldKind.STRING, 0, AggregationKind.NONE, proj),
				field("OWNER", FieldKind.STRING, FieldFlags.CONTRIBUTOR_USERID),
				field("PA", FieldKind.STRING, FieldFlags.PROJECT_AREA_NAME),
				new Field("SIZE", FieldKind.INTEGER, 0, AggregationKind.SUM, null),
				field("ARCHIVED", FieldKind.BOOLEAN, FieldFlags.ARCHIVED),
				field("TAGS", FieldKind.STRING, FieldFlags.TAGS),
				field("DONE", FieldKind.TIMESTAMP, FieldFlags.TIME)));
		// Runs after both tables are attached so that the update fetches their rows from service.
		dw.updateSnapshotData(SNAPSHOT);
	}

	/** Replaces the data of the tables named in the lines (import file format of the stand-in warehouse). */
	static void load(String... lines) throws Exception {
		// The first line is a "#TABLE,snapshot,table,field" header and the rest are rows;
		// importing replaces that table's data.
		File file = File.createTempFile("rules", ".csv");
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		dw.importSnapshotData(file.getPath(), 0);
	}

	/** A query as BIRT makes one: factory, open with the snapshot, app context, query of the type, properties. */
	static IQuery query(String snapshot, DataSetType type, boolean showArchived, String... properties) throws Exception {
		// Follows the engine's order: create, open with the snapshot property, set the app
		// context, then create the query of the type.
		IConnection connection = new ServiceConnectionFactory().createConnection();
		Properties connectionProperties = new Properties();
		connectionProperties.setProperty("snapshot", snapshot);
		connection.open(connectionProperties);
		connection.setAppContext(context(showArchived));
		IQuery query = ((ServiceConnection) connection).createQuery(type);
		// properties are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < properties.length; i += 2)
			query.setProperty(properties[i], properties[i + 1]);
		return query;
	}

	/**
	 * Holds every service the driver needs; missingContextSnapshotTableOrFieldsFail shows
	 * setAppContext fails when one is removed.
	 */
	static Map<String, Object> context(boolean showArchived) throws Exception {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put(ServiceConnection.DATAWAREHOUSE_SERVICE, TestServer.service(IInternalDataWarehouseService.class));
		context.put(ServiceConnection.DATAWAREHOUSE_ADMIN_SERVICE, TestServer.service(IDataWarehouseAdminService.class));
		context.put(ServiceConnection.REPORT_SERVICE, TestServer.service(IInternalReportService.class));
		context.put(ServiceConnection.PROJECT_AREA, TestServer.projectArea());
		// With false the driver leaves out rows whose ARCHIVED field is true, such as w4.
		context.put(ServiceConnection.SHOW_ARCHIVED, Boolean.valueOf(showArchived));
		return context;
	}

	/** The rows, each its values joined by "|". */
	static List<String> rows(IQuery query) throws Exception {
		// ODA columns are numbered from 1; a null value is appended as the text "null".
		IResultSet result = query.executeQuery();
		int columns = result.getMetaData().getColumnCount();
		List<String> rows = new ArrayList<String>();
		while (result.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= columns; i++)
				row.append(i == 1 ? "" : "|").append(result.getString(i));
			rows.add(row.toString());
		}
		return rows;
	}

	private static List<String> work(boolean showArchived, String... properties) throws Exception {
		return rows(query(SNAPSHOT, DataSetType.NORMAL, showArchived, properties));
	}

	private static List<String> list(String... rows) {
		return Arrays.asList(rows);
	}

	/**
	 * Without archived rows P2 keeps only w3's 7, so the sums sort 13, 8, 7; with them P2 has 18
	 * and comes first.
	 */
	@Test
	public void joinsReferencedTablesGroupsByPlainFieldsAndOrdersByTheAggregate() throws Exception {
		// archived rows (w4) are left out unless shown
		assertEquals(list("Beta|13", "Alpha|8", "Alpha/Sub|7"), work(false, "fact", "WORK", "selectedFields", "NAME,SIZE"));
		// Fields may also be named table.field.
		assertEquals(list("Alpha/Sub|18", "Beta|13", "Alpha|8"), work(true, "fact", "WORK", "selectedFields", "PROJ.NAME,WORK.SIZE"));
		// an order field that is not selected is ordered by its aggregate
		assertEquals(list("w5", "w3", "w2", "w1"), work(false, "fact", "WORK", "selectedFields", "ID"));
		// a parameter data set selects the distinct values of its parameter fields
		List<String> owners = rows(query(SNAPSHOT, DataSetType.PARAMETER, true, "fact", "WORK", "parameterFields", "OWNER"));
		// Five WORK rows, with archived ones shown, give three distinct owners.
		assertEquals(3, owners.size());
		assertTrue(owners.containsAll(list("alice", "bob", "o'neil")));
	}

	@Test
	public void parametersFilterByKindWithQuotingTagsTimeRangeAndSize() throws Exception {
		// The last element is "parameterFields", whose value with appends.
		String[] ids = { "fact", "WORK", "selectedFields", "ID", "parameterFields" };
		IQuery q = query(SNAPSHOT, DataSetType.NORMAL, true, with(ids, "OWNER,SIZE"));
		// Values are a comma-separated list of single-quoted strings, and a doubled quote stands
		// for one quote; with SIZE 13 only w5 is left.
		q.setString("OWNER", "'bob','o''neil'");
		q.setInt("SIZE", 13);
		assertEquals(list("w5"), rows(q));
		q = query(SNAPSHOT, DataSetType.NORMAL, true, with(ids, "ARCHIVED"));
		// Index 1 is the first parameter field, here ARCHIVED.
		q.setBoolean(1, true);
		assertEquals(list("w4"), rows(q));
		q = query(SNAPSHOT, DataSetType.NORMAL, true, with(ids, "DONE"));
		q.setTimestamp("DONE", Timestamp.valueOf("2020-02-01 00:00:00"));
		assertEquals(list("w2"), rows(q));
		q = query(SNAPSHOT, DataSetType.NORMAL, true, with(ids, "TAGS"));
		// w1 has tags {a},{b}; w2 and w4 have only one of them and are left out.
		q.setString("TAGS", "'b, a'"); // every tag, in any order
		assertEquals(list("w1"), rows(q));
		q = query(SNAPSHOT, DataSetType.NORMAL, true, with(ids, "OWNER"));
		q.setString("OWNER", "''"); // an empty value does not filter
		assertEquals(5, rows(q).size());
		// Both w2 at the start and w3 at the end of the range are kept, sorted by SIZE 7 then 5.
		assertEquals(list("w3", "w2"), work(true, "fact", "WORK", "selectedFields", "ID",
				"fromTime", "2020-02-01 00:00:00", "toTime", "2020-03-01 00:00:00"));
		// A positive size keeps the first rows of the order (w5 13, w4 11), a negative one the
		// last (w2 5, w1 3), and zero none.
		assertEquals(list("w5", "w4"), work(true, "fact", "WORK", "selectedFields", "ID", "resultSetSize", "2"));
		assertEquals(list("w2", "w1"), work(true, "fact", "WORK", "selectedFields", "ID", "resultSetSize", "-2"));
		assertEquals(list(), work(true, "fact", "WORK", "selectedFields", "ID", "resultSetSize", "0"));
	}

	/**
	 * Copies properties with one more slot, which holds the value for the last property name.
	 */
	private static String[] with(String[] properties, String parameterFields) {
		String[] result = Arrays.copyOf(properties, properties.length + 1);
		result[properties.length] = parameterFields;
		return result;
	}

	@Test
	public void variablesResolveAndExpand() throws Exception {
		AbstractService.login("alice");
		try {
			IQuery q = query(SNAPSHOT, DataSetType.NORMAL, false, "fact", "WORK", "selectedFields", "ID", "parameterFields", "OWNER");
			// Logged in as alice with archived rows hidden, the variable matches w3 and w1, sorted
			// 7 then 3.
			q.setString(1, "'{Current Contributor}'");
			assertEquals(list("w3", "w1"), rows(q));
		} finally {
			AbstractService.logout();
		}
		// no value for a project area field: the current project area
		assertEquals(list("w3", "w2", "w1"), work(false, "fact", "WORK", "selectedFields", "ID", "parameterFields", "PA"));
		// an EXPAND field also takes the values that start with the given one
		IQuery q = query(SNAPSHOT, DataSetType.NORMAL, true, "fact", "WORK", "selectedFields", "ID", "parameterFields", "NAME");
		// 'Alpha' also matches Alpha/Sub, so every P1 and P2 row is returned, w4 included since
		// archived rows are shown.
		q.setString("NAME", "'Alpha'");
		assertEquals(list("w4", "w3", "w2", "w1"), rows(q));
	}

	@Test
	public void resultsAreCachedPerSnapshotUntilCleaned() throws Exception {
		load("#TABLE,RULES_SNAPSHOT,NOTE,TEXT", "first");
		assertEquals(list("first"), work(false, "fact", "NOTE", "selectedFields", "TEXT"));
		load("#TABLE,RULES_SNAPSHOT,NOTE,TEXT", "second");
		// The new data is not seen: the result of the identical query comes from the cache until
		// cleanCache.
		assertEquals(list("first"), work(false, "fact", "NOTE", "selectedFields", "TEXT"));
		ServiceQuery.cleanCache(SNAPSHOT);
		assertEquals(list("second"), work(false, "fact", "NOTE", "selectedFields", "TEXT"));
		// On the second pass the same query with no rows is answered from the cache.
		for (int i = 0; i < 2; i++) { // an empty result comes back from the cache too
			IQuery q = query(SNAPSHOT, DataSetType.NORMAL, false, "fact", "NOTE", "selectedFields", "TEXT", "parameterFields", "TEXT");
			q.setString(1, "'none'");
			assertEquals(list(), rows(q));
		}
	}

	@Test
	public void repositoryTablesRunDataQueriesWithTheSameParameterRules() throws Exception {
		// A login and logout before the query, so the contributor rules-carol exists for the
		// CONTRIBUTOR table to return.
		AbstractService.login("rules-carol");
		AbstractService.logout();
		IQuery q = query("COMMON_SNAPSHOT", DataSetType.NORMAL, false, "fact", "CONTRIBUTOR", "selectedFields", "userId,name", "parameterFields", "userId");
		// 'nobody' matches no contributor, so one row remains.
		q.setString("userId", "'rules-carol','nobody'");
		assertEquals(list("rules-carol|rules-carol"), rows(q));
		AbstractService.login("rules-carol");
		try {
			q.setString("userId", "'{Current Contributor}'");
			assertEquals(list("rules-carol|rules-carol"), rows(q));
		} finally {
			AbstractService.logout();
		}
		// {Null} matches no contributor here.
		q.setString("userId", "'{Null}'");
		assertEquals(list(), rows(q));
		// a time in milliseconds, converted to seconds
		q = query(SNAPSHOT, DataSetType.NORMAL, false, "fact", "PEOPLE", "selectedFields", "modified", "parameterFields", "userId");
		q.setString("userId", "'rules-carol'");
		// For example, 1580000000123 milliseconds would be expected as 1580000000 seconds.
		long modified = TestServer.service(IRepositoryItemService.class).fetchItem(AbstractService.login("rules-carol"), null).modified().getTime();
		assertEquals(list(Long.toString(modified / 1000)), rows(q));
	}

	@Test
	public void missingContextSnapshotTableOrFieldsFail() throws Exception {
		// The order matters: setAppContext fails before open when REPORT_SERVICE is missing, and
		// after an open without a snapshot property newQuery fails.
		IConnection connection = new ServiceConnectionFactory().createConnection();
		Map<String, Object> context = context(false);
		context.remove(ServiceConnection.REPORT_SERVICE);
		fails(() -> connection.setAppContext(context));
		connection.open(new Properties());
		connection.setAppContext(context(false));
		fails(() -> connection.newQuery("com.ibm.team.reports.oda.normal")); // no snapshot property
		fails(() -> query("NO_SUCH_SNAPSHOT", DataSetType.NORMAL, false));
		// An unknown table or field fails only when the query runs, while a size that is not a
		// number already fails in setProperty.
		fails(() -> query(SNAPSHOT, DataSetType.NORMAL, false, "fact", "NOPE", "selectedFields", "ID").executeQuery());
		fails(() -> query(SNAPSHOT, DataSetType.NORMAL, false, "fact", "WORK", "selectedFields", "NOPE").executeQuery());
		fails(() -> query(SNAPSHOT, DataSetType.NORMAL, false, "fact", "WORK", "resultSetSize", "x"));
	}

	/**
	 * Lets the checks pass lambdas that throw checked exceptions.
	 */
	interface Call {
		void run() throws Exception;
	}

	/**
	 * Only OdaException passes; fail()'s AssertionError and any other exception go up and fail the
	 * test.
	 */
	private static void fails(Call call) throws Exception {
		try {
			call.run();
			fail();
		} catch (OdaException e) {
			// expected
		}
	}
}
