// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service.internal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipOutputStream;

import com.ibm.team.datawarehouse.common.FieldFlags;
import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.internal.SnapshotDescriptor;
import com.ibm.team.datawarehouse.common.internal.dto.EtlJobDTO;
import com.ibm.team.datawarehouse.service.AbstractSnapshotService;
import com.ibm.team.datawarehouse.service.AbstractTableDescriptorFactory;
import com.ibm.team.datawarehouse.service.CognosReportServerArchiveFileElementDescriptor;
import com.ibm.team.datawarehouse.service.IDataWarehouseAdminService;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.ISnapshotExtensionService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.XdcFileElementDescriptor;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.QueryService;

/**
 * The local data warehouse: snapshot tables live in an embedded Derby database in the folder given
 * by the setting dw.folder (default target/dw). Each snapshot is a schema, each data table a table.
 * The built-in COMMON_SNAPSHOT has the TIME table (one row per update) and CONTRIBUTOR, a table
 * over the repository's contributors. Files offered for download come from the setting
 * dw.download.folder: *.xdc files are XDC files (each snapshot, as a remote snapshot service, exports
 * them by name), every other entry is part of the Cognos archive.
 */
public class DataWarehouseService implements IInternalDataWarehouseService, IDataWarehouseAdminService {
	public static final String COMMON_SNAPSHOT = "COMMON_SNAPSHOT"; //$NON-NLS-1$
	private static final String NORMAL_UPDATE = "Normal Update"; //$NON-NLS-1$
	private static final String TABLE_MARK = "#TABLE,"; //$NON-NLS-1$
	private static final String NULL_MARK = "\\N"; //$NON-NLS-1$

	private interface Work {
		Object run(Connection connection) throws Exception;
	}

	private static final class Snapshot {
		final SnapshotDescriptor descriptor;
		final ISnapshotExtensionService extension;

		Snapshot(SnapshotDescriptor descriptor, ISnapshotExtensionService extension) {
			this.descriptor = descriptor;
			this.extension = extension;
		}
	}

	/** A snapshot offered as a remote snapshot service: it exports the XDC files of the download folder. */
	private static final class RemoteSnapshot extends AbstractService implements IRemoteSnapshotService {
		private final Snapshot snapshot;

		RemoteSnapshot(Snapshot snapshot) {
			this.snapshot = snapshot;
		}

		public String getSnapshotName() {
			return snapshot.descriptor.getName();
		}

		/** Whether its data can be updated: it has a snapshot service. */
		public boolean canRun() {
			return snapshot.extension.getSnapshotService() != null;
		}

		/** Writes the XDC file named by the id, each listed server variable replaced by this server's URL. */
		public boolean exportXdcForDownload(String fileId, ZipOutputStream zip, List<String> serverVariables) throws TeamRepositoryException {
			for (File file : downloadFiles()) {
				if (file.isFile() && file.getName().equals(fileId)) {
					try {
						String xdc = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
						for (String variable : serverVariables == null ? Collections.<String> emptyList() : serverVariables)
							xdc = xdc.replace(variable, getPublicRepositoryURL());
						zip.write(xdc.getBytes(StandardCharsets.UTF_8));
						return true;
					} catch (IOException e) {
						throw new TeamRepositoryException(e);
					}
				}
			}
			return false;
		}
	}

	private final Map<String, Snapshot> snapshots = new TreeMap<String, Snapshot>();
	private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();
	private final List<EtlJobDTO> jobs = new ArrayList<EtlJobDTO>();
	private final String url;
	private final DataSource dataSource;
	private IQueryService queryService;

	public DataWarehouseService() {
		File folder = new File(System.getProperty("dw.folder", "target/dw")).getAbsoluteFile(); //$NON-NLS-1$ //$NON-NLS-2$
		folder.mkdirs();
		if (System.getProperty("derby.stream.error.file") == null) //$NON-NLS-1$
			System.setProperty("derby.stream.error.file", new File(folder, "derby.log").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		String database = "jdbc:derby:" + new File(folder, "db").getPath(); //$NON-NLS-1$ //$NON-NLS-2$
		url = database + ";create=true"; //$NON-NLS-1$
		dataSource = new DataSource(database);
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver"); //$NON-NLS-1$
			final ISnapshotService common = new CommonSnapshotService();
			addSnapshot(COMMON_SNAPSHOT, () -> common, new CommonTables());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds a snapshot whose tables the factory defines and whose data the extension's service supplies. */
	public void addSnapshot(String name, ISnapshotExtensionService extension, AbstractTableDescriptorFactory factory) throws TeamRepositoryException {
		SnapshotDescriptor descriptor = new SnapshotDescriptor(name);
		factory.fillSnapshot(descriptor);
		synchronized (snapshots) {
			if (snapshots.containsKey(name))
				throw new IllegalArgumentException("Snapshot exists: " + name); //$NON-NLS-1$
			snapshots.put(name, new Snapshot(descriptor, extension));
		}
	}

	public ISnapshotDescriptor fetchSnapshotDescriptorByName(String name) {
		synchronized (snapshots) {
			Snapshot snapshot = snapshots.get(name);
			return snapshot == null ? null : snapshot.descriptor;
		}
	}

	public String[] fetchAllSnapshotNames() {
		synchronized (snapshots) {
			return snapshots.keySet().toArray(new String[snapshots.size()]);
		}
	}

	public synchronized IQueryService getQueryService() {
		if (queryService == null)
			queryService = new QueryService();
		return queryService;
	}

	public ProviderType getProviderType() {
		return ProviderType.local;
	}

	public DataSource getReportingDataSource() {
		return dataSource;
	}

	public EtlJobDTO[] fetchEtlJobHistory(String snapshotName, int maxResults, boolean oldestFirst) {
		List<EtlJobDTO> result = new ArrayList<EtlJobDTO>();
		synchronized (jobs) {
			for (EtlJobDTO job : jobs) {
				if (snapshotName == null || snapshotName.equals(job.getSnapshotName()))
					result.add(job);
			}
		}
		if (!oldestFirst)
			Collections.reverse(result);
		if (maxResults > 0 && result.size() > maxResults)
			result = result.subList(0, maxResults);
		return result.toArray(new EtlJobDTO[result.size()]);
	}

	public void appendSnapshotListener(IListener listener) {
		listeners.add(listener);
	}

	public void removeSnapshotListener(IListener listener) {
		listeners.remove(listener);
	}

	public void createAllSnapshotSchemas() throws TeamRepositoryException {
		final List<Snapshot> all = all();
		run(connection -> {
			for (Snapshot snapshot : all)
				createSchema(connection, snapshot.descriptor);
			return null;
		}, true);
	}

	public void createSnapshotSchema(String snapshotName) throws TeamRepositoryException {
		final Snapshot snapshot = snapshot(snapshotName);
		run(connection -> createSchema(connection, snapshot.descriptor), true);
	}

	public void updateAllSnapshotData() throws TeamRepositoryException {
		for (String name : fetchAllSnapshotNames())
			updateSnapshotData(name);
	}

	/**
	 * Asks the snapshot service for the rows of each data table (time range: end of the last update to
	 * now) and stores them: a table with a TIME field gets them appended, any other is replaced.
	 */
	public void updateSnapshotData(final String snapshotName) throws TeamRepositoryException {
		final Snapshot snapshot = snapshot(snapshotName);
		ISnapshotService service = snapshot.extension.getSnapshotService();
		if (service == null)
			throw new TeamRepositoryException("No snapshot service for " + snapshotName); //$NON-NLS-1$
		EtlJobDTO[] last = fetchEtlJobHistory(snapshotName, 1, false);
		Timestamp from = last.length == 0 ? null : new Timestamp(last[0].getEndTime());
		Timestamp to = new Timestamp(System.currentTimeMillis());
		final Map<ITableDescriptor, Object[][]> data = new LinkedHashMap<ITableDescriptor, Object[][]>();
		for (ITableDescriptor table : snapshot.descriptor.getTableDescriptors()) {
			if (table instanceof IDataDescriptor) {
				IFieldDescriptor[] fields = table.getFieldDescriptors().toArray(new IFieldDescriptor[0]);
				data.put(table, service.queryData((IDataDescriptor) table, fields, new IFieldDescriptor[0], new Object[0][],
						Integer.MAX_VALUE, 0, timeField(table), from, to));
			}
		}
		run(connection -> {
			createSchema(connection, snapshot.descriptor);
			for (Map.Entry<ITableDescriptor, Object[][]> entry : data.entrySet()) {
				ITableDescriptor table = entry.getKey();
				if (timeField(table) == null)
					execute(connection, "DELETE FROM " + table.getQualifiedDbName()); //$NON-NLS-1$
				List<Object[]> rows = entry.getValue() == null ? Collections.<Object[]> emptyList() : Arrays.asList(entry.getValue());
				insert(connection, table, table.getFieldDescriptors(), rows);
			}
			return null;
		}, true);
		synchronized (jobs) {
			jobs.add(new EtlJobDTO(snapshotName, System.currentTimeMillis()));
		}
		for (IListener listener : listeners)
			listener.handleEvent(snapshotName, NORMAL_UPDATE);
	}

	public void exportAllSnapshotData(String filePath, long recordCount) throws TeamRepositoryException {
		export(all(), filePath, recordCount);
	}

	public void exportSnapshotData(String snapshotName, String filePath, long recordCount) throws TeamRepositoryException {
		export(Collections.singletonList(snapshot(snapshotName)), filePath, recordCount);
	}

	/**
	 * File format (UTF-8): per table a line "#TABLE,snapshot,table,column..." followed by one line per
	 * row; values are separated by commas, with \\ \, \# \n \r escaped and \N for null.
	 */
	private void export(final List<Snapshot> list, final String filePath, final long recordCount) throws TeamRepositoryException {
		run(connection -> {
			for (Snapshot snapshot : list)
				createSchema(connection, snapshot.descriptor);
			return null;
		}, true);
		run(connection -> {
			try (BufferedWriter out = Files.newBufferedWriter(Paths.get(filePath), StandardCharsets.UTF_8);
					Statement statement = connection.createStatement()) {
				statement.setMaxRows(recordCount > 0 ? (int) Math.min(recordCount, Integer.MAX_VALUE) : 0);
				for (Snapshot snapshot : list) {
					for (ITableDescriptor table : snapshot.descriptor.getTableDescriptors()) {
						if (!(table instanceof IDataDescriptor))
							continue;
						List<IFieldDescriptor> fields = table.getFieldDescriptors();
						StringBuilder line = new StringBuilder(TABLE_MARK).append(escape(snapshot.descriptor.getName())).append(',').append(escape(table.getName()));
						StringBuilder columns = new StringBuilder();
						for (IFieldDescriptor field : fields) {
							line.append(',').append(escape(field.getName()));
							columns.append(columns.length() == 0 ? "" : ", ").append(field.getDbName()); //$NON-NLS-1$ //$NON-NLS-2$
						}
						out.write(line.toString());
						out.newLine();
						try (ResultSet rows = statement.executeQuery("SELECT " + columns + " FROM " + table.getQualifiedDbName())) { //$NON-NLS-1$ //$NON-NLS-2$
							while (rows.next()) {
								line.setLength(0);
								for (int i = 1; i <= fields.size(); i++) {
									Object value = rows.getObject(i);
									line.append(i == 1 ? "" : ",").append(value == null ? NULL_MARK : escape(value.toString())); //$NON-NLS-1$ //$NON-NLS-2$
								}
								out.write(line.toString());
								out.newLine();
							}
						}
					}
				}
			}
			return null;
		}, false);
	}

	public void importSnapshotData(final String filePath, final long recordCount) throws TeamRepositoryException {
		run(connection -> {
			try (BufferedReader in = Files.newBufferedReader(Paths.get(filePath), StandardCharsets.UTF_8)) {
				ITableDescriptor table = null;
				List<IFieldDescriptor> columns = null;
				List<Object[]> rows = new ArrayList<Object[]>();
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					if (line.startsWith(TABLE_MARK)) {
						if (table != null)
							insert(connection, table, columns, rows);
						rows.clear();
						List<String> names = split(line.substring(TABLE_MARK.length()));
						Snapshot snapshot = snapshot(names.get(0));
						table = names.size() > 1 ? snapshot.descriptor.getTableDescriptor(names.get(1)) : null;
						if (!(table instanceof IDataDescriptor))
							throw new TeamRepositoryException("No data table " + line.substring(TABLE_MARK.length())); //$NON-NLS-1$
						columns = new ArrayList<IFieldDescriptor>();
						for (String name : names.subList(2, names.size()))
							columns.add(field(table, name));
						createSchema(connection, snapshot.descriptor);
						execute(connection, "DELETE FROM " + table.getQualifiedDbName()); //$NON-NLS-1$
					} else if (table == null) {
						throw new TeamRepositoryException("Rows before the first table in " + filePath); //$NON-NLS-1$
					} else if (recordCount <= 0 || rows.size() < recordCount) {
						List<String> values = split(line);
						if (values.size() != columns.size())
							throw new TeamRepositoryException("Expected " + columns.size() + " values: " + line); //$NON-NLS-1$ //$NON-NLS-2$
						rows.add(values.toArray());
					}
				}
				if (table != null)
					insert(connection, table, columns, rows);
			}
			return null;
		}, true);
	}

	public Object read(final IRunnable runnable) throws TeamRepositoryException {
		return run(connection -> runnable.run(connection), false);
	}

	/** A Derby timestamp literal. */
	public String getTimestampLiteral(Timestamp timestamp) {
		return "TIMESTAMP('" + timestamp + "')"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean storesLongsForTimestamps() {
		return false;
	}

	public List<XdcFileElementDescriptor> getXdcFileDescriptors() {
		List<XdcFileElementDescriptor> result = new ArrayList<XdcFileElementDescriptor>();
		for (File file : downloadFiles()) {
			if (file.isFile() && file.getName().toLowerCase().endsWith(".xdc")) //$NON-NLS-1$
				result.add(new XdcFileElementDescriptor(file.getName(), file.getName()));
		}
		return result;
	}

	public IRemoteSnapshotService[] fetchRemoteSnapshotServices() {
		List<IRemoteSnapshotService> result = new ArrayList<IRemoteSnapshotService>();
		for (Snapshot snapshot : all())
			result.add(new RemoteSnapshot(snapshot));
		return result.toArray(new IRemoteSnapshotService[result.size()]);
	}

	public List<CognosReportServerArchiveFileElementDescriptor> getCognosReportServerArchiveFileDescriptors() throws TeamRepositoryException {
		List<CognosReportServerArchiveFileElementDescriptor> result = new ArrayList<CognosReportServerArchiveFileElementDescriptor>();
		try {
			for (File file : downloadFiles()) {
				if (!file.getName().toLowerCase().endsWith(".xdc")) //$NON-NLS-1$
					result.add(new CognosReportServerArchiveFileElementDescriptor(file.toURI().toURL()));
			}
		} catch (java.net.MalformedURLException e) {
			throw new TeamRepositoryException(e);
		}
		return result;
	}

	private static List<File> downloadFiles() {
		String folder = System.getProperty("dw.download.folder"); //$NON-NLS-1$
		File[] files = folder == null ? null : new File(folder).listFiles();
		if (files == null)
			return Collections.emptyList();
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private Snapshot snapshot(String name) throws ItemNotFoundException {
		synchronized (snapshots) {
			Snapshot snapshot = snapshots.get(name);
			if (snapshot == null)
				throw new ItemNotFoundException("Unknown snapshot: " + name); //$NON-NLS-1$
			return snapshot;
		}
	}

	private List<Snapshot> all() {
		synchronized (snapshots) {
			return new ArrayList<Snapshot>(snapshots.values());
		}
	}

	/** Runs the work on a new connection: read-only, or as one transaction. */
	private Object run(Work work, boolean write) throws TeamRepositoryException {
		try (Connection connection = DriverManager.getConnection(url)) {
			if (!write) {
				connection.setReadOnly(true);
				return work.run(connection);
			}
			connection.setAutoCommit(false);
			try {
				Object result = work.run(connection);
				connection.commit();
				return result;
			} catch (Exception e) {
				connection.rollback();
				throw e;
			}
		} catch (TeamRepositoryException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	/** Creates the schema and the data tables of the snapshot that do not exist yet. */
	private static Object createSchema(Connection connection, ISnapshotDescriptor snapshot) throws Exception {
		String schema = snapshot.getName();
		if (count(connection, "SELECT COUNT(*) FROM SYS.SYSSCHEMAS WHERE SCHEMANAME = ?", schema) == 0) //$NON-NLS-1$
			execute(connection, "CREATE SCHEMA \"" + schema + '"'); //$NON-NLS-1$
		for (ITableDescriptor table : snapshot.getTableDescriptors()) {
			if (!(table instanceof IDataDescriptor) || count(connection, "SELECT COUNT(*) FROM SYS.SYSTABLES T, SYS.SYSSCHEMAS S " //$NON-NLS-1$
					+ "WHERE T.SCHEMAID = S.SCHEMAID AND S.SCHEMANAME = ? AND T.TABLENAME = ?", schema, table.getName()) > 0) //$NON-NLS-1$
				continue;
			StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getQualifiedDbName()).append(" ("); //$NON-NLS-1$ //$NON-NLS-2$
			for (IFieldDescriptor field : table.getFieldDescriptors()) {
				if (sql.charAt(sql.length() - 1) != '(')
					sql.append(", "); //$NON-NLS-1$
				sql.append(field.getDbName()).append(' ').append(sqlType(field.getFieldKind()));
			}
			execute(connection, sql.append(')').toString());
		}
		return null;
	}

	private static int count(Connection connection, String sql, String... values) throws Exception {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				statement.setString(i + 1, values[i]);
			try (ResultSet result = statement.executeQuery()) {
				result.next();
				return result.getInt(1);
			}
		}
	}

	private static void execute(Connection connection, String sql) throws Exception {
		try (Statement statement = connection.createStatement()) {
			statement.executeUpdate(sql);
		}
	}

	private static void insert(Connection connection, ITableDescriptor table, List<IFieldDescriptor> columns, List<Object[]> rows) throws Exception {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table.getQualifiedDbName()).append(" ("); //$NON-NLS-1$ //$NON-NLS-2$
		StringBuilder marks = new StringBuilder();
		for (IFieldDescriptor field : columns) {
			sql.append(marks.length() == 0 ? "" : ", ").append(field.getDbName()); //$NON-NLS-1$ //$NON-NLS-2$
			marks.append(marks.length() == 0 ? "?" : ", ?"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sql.append(") VALUES (").append(marks).append(')'); //$NON-NLS-1$
		try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
			for (Object[] row : rows) {
				if (row.length != columns.size())
					throw new TeamRepositoryException("Table " + table.getName() + " expects " + columns.size() + " values per row, got " + row.length); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				for (int i = 0; i < row.length; i++) {
					FieldKind kind = columns.get(i).getFieldKind();
					Object value = toDb(kind, row[i]);
					if (value == null)
						statement.setNull(i + 1, jdbcType(kind));
					else
						statement.setObject(i + 1, value);
				}
				statement.addBatch();
			}
			statement.executeBatch();
		}
	}

	private static IFieldDescriptor field(ITableDescriptor table, String name) throws TeamRepositoryException {
		for (IFieldDescriptor field : table.getFieldDescriptors()) {
			if (field.getName().equals(name))
				return field;
		}
		throw new TeamRepositoryException("No field " + name + " in table " + table.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static IFieldDescriptor timeField(ITableDescriptor table) {
		for (IFieldDescriptor field : table.getFieldDescriptors()) {
			if ((field.getFlags() & FieldFlags.TIME) != 0)
				return field;
		}
		return null;
	}

	private static String sqlType(FieldKind kind) {
		switch (kind) {
		case STRING: return "VARCHAR(4000)"; //$NON-NLS-1$
		case UUID: return "VARCHAR(64)"; //$NON-NLS-1$
		case BOOLEAN: return "SMALLINT"; //$NON-NLS-1$
		case INTEGER: return "INTEGER"; //$NON-NLS-1$
		case LONG: return "BIGINT"; //$NON-NLS-1$
		case DOUBLE: return "DOUBLE"; //$NON-NLS-1$
		case FLOAT: return "REAL"; //$NON-NLS-1$
		default: return "TIMESTAMP"; //$NON-NLS-1$
		}
	}

	private static int jdbcType(FieldKind kind) {
		switch (kind) {
		case BOOLEAN: return Types.SMALLINT;
		case INTEGER: return Types.INTEGER;
		case LONG: return Types.BIGINT;
		case DOUBLE: return Types.DOUBLE;
		case FLOAT: return Types.REAL;
		case TIMESTAMP: return Types.TIMESTAMP;
		default: return Types.VARCHAR;
		}
	}

	/** The database value of a field value given as its Java value or as text (from an import file). */
	private static Object toDb(FieldKind kind, Object value) {
		if (value == null)
			return null;
		String text = value.toString().trim();
		switch (kind) {
		case STRING: return value.toString();
		case UUID: return value instanceof UUID ? ((UUID) value).getUuidValue() : value.toString();
		case BOOLEAN:
			boolean b = value instanceof Boolean ? ((Boolean) value).booleanValue() : value instanceof Number ? ((Number) value).intValue() != 0
					: text.equalsIgnoreCase("true") || text.equals("1"); //$NON-NLS-1$ //$NON-NLS-2$
			return Short.valueOf((short) (b ? 1 : 0));
		case INTEGER: return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text);
		case LONG: return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(text);
		case DOUBLE: return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(text);
		case FLOAT: return value instanceof Number ? Float.valueOf(((Number) value).floatValue()) : Float.valueOf(text);
		default:
			if (value instanceof Timestamp)
				return value;
			if (value instanceof Date)
				return new Timestamp(((Date) value).getTime());
			return value instanceof Number ? new Timestamp(((Number) value).longValue()) : Timestamp.valueOf(text);
		}
	}

	private static String escape(String value) {
		StringBuilder result = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c == '\n')
				result.append("\\n"); //$NON-NLS-1$
			else if (c == '\r')
				result.append("\\r"); //$NON-NLS-1$
			else
				result.append(c == '\\' || c == ',' || c == '#' ? "\\" : "").append(c); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result.toString();
	}

	/** The values of an escaped line; the value \N is null. */
	private static List<String> split(String line) {
		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean isNull = false;
		for (int i = 0; i <= line.length(); i++) {
			char c = i < line.length() ? line.charAt(i) : ',';
			if (c == ',') {
				values.add(isNull && value.length() == 0 ? null : value.toString());
				value.setLength(0);
				isNull = false;
			} else if (c == '\\' && i + 1 < line.length()) {
				char next = line.charAt(++i);
				if (next == 'N' && value.length() == 0)
					isNull = true;
				else
					value.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
			} else {
				value.append(c);
			}
		}
		return values;
	}

	/** The tables of COMMON_SNAPSHOT. */
	private static final class CommonTables extends AbstractTableDescriptorFactory {
		@Override
		protected void createTableDescriptors() {
			createDataDescriptor("TIME", new IFieldDescriptor[] { createFieldDescriptor("TIME", FieldKind.TIMESTAMP, FieldFlags.TIME) }); //$NON-NLS-1$ //$NON-NLS-2$
			createItemDescriptor("CONTRIBUTOR", Contributor.ITEM_TYPE, new IFieldDescriptor[] { //$NON-NLS-1$
					createFieldDescriptor("name", FieldKind.STRING, FieldFlags.CONTRIBUTOR_NAME), //$NON-NLS-1$
					createFieldDescriptor("userId", FieldKind.STRING, FieldFlags.CONTRIBUTOR_USERID) }); //$NON-NLS-1$
		}
	}

	/** Supplies one TIME row per update: the end of the update's time range. */
	private static final class CommonSnapshotService extends AbstractSnapshotService {
		@Override
		protected Object[][] fetchData(IDataDescriptor table, IFieldDescriptor[] selectedFields, IFieldDescriptor[] parameterFields,
				Object[][] parameterValues, int resultSetSize, int resultSetPosition, IFieldDescriptor timeField, Timestamp fromTime,
				Timestamp toTime) {
			if ("TIME".equals(table.getName()) && selectedFields.length == 1) //$NON-NLS-1$
				return new Object[][] { { toTime } };
			return null;
		}
	}
}
