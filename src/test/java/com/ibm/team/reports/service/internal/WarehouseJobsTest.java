/*
 * Exercises the data-warehouse jobs end to end on the shared server: REST calls that import,
 * export and update snapshot data, the REPORTS_SNAPSHOT service that echoes parameter values, a
 * report rendered through the data driver, and a warehouse update that must leave a saved report
 * alone. REST calls go through post as form POSTs with no user, and exports are read back from
 * temporary files. The server keeps its state across tests, so counts are compared before and
 * after a call, as with timeRows.
 */
package com.ibm.team.reports.service.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.ISnapshotExtensionService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.oda.generic.DataSetType;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IReportEngineService;
import com.ibm.team.reports.service.internal.snapshot.IReportsSnapshotService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;

/** The data-warehouse jobs: REST administration, the REPORTS_SNAPSHOT, the data driver in a rendered report, the update listener. */
public class WarehouseJobsTest {

	/**
	 * Logging out after every test keeps one test's login out of the next.
	 */
	@After
	public void logout() {
		com.ibm.team.repository.service.AbstractService.logout();
	}

	/**
	 * Sends the form body to a REST method with no user.
	 */
	private static TestServer.Answer post(String name, String body) throws Exception {
		return TestServer.call(TestServer.REST + name, body, null);
	}

	/**
	 * File paths travel inside a form body, so they are URL-encoded.
	 */
	private static String enc(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	/** The lines of an export of REPORTS_SNAPSHOT with at most recordCount rows per table. */
	private static List<String> export(int recordCount) throws Exception {
		// With recordCount 0 every row is written and with 1 only the first of each table.
		File file = File.createTempFile("export", ".csv");
		assertEquals(200, post("exportSnapshotData", "snapshotName=REPORTS_SNAPSHOT&recordCount=" + recordCount + "&filePath=" + enc(file.getPath())).status);
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void restImportsExportsAndCreatesSnapshotData() throws Exception {
		assertTrue(TestServer.get(TestServer.REST + "allSnapshotNames").body.contains("\"REPORTS_SNAPSHOT\""));
		assertEquals("{\"name\":\"REPORTS_SNAPSHOT\",\"tables\":[{\"name\":\"VARIABLES\",\"fields\":[{\"name\":\"VARIABLE\",\"kind\":\"STRING\"}]}]}",
				TestServer.get(TestServer.REST + "snapshotDescriptor?snapshotName=REPORTS_SNAPSHOT").body);
		assertEquals(200, post("createSnapshotSchema", "snapshotName=REPORTS_SNAPSHOT").status);
		assertEquals(200, post("createAllSnapshotSchemas", "").status);
		File file = File.createTempFile("import", ".csv");
		String header = "#TABLE,REPORTS_SNAPSHOT,VARIABLES,VARIABLE";
		// In the file the rows read a\,b, an escaped comma, and \N, a null.
		Files.write(file.toPath(), Arrays.asList(header, "{Current Contributor}", "a\\,b", "\\N"), StandardCharsets.UTF_8);
		assertEquals(200, post("importSnapshotData", "recordCount=0&filePath=" + enc(file.getPath())).status);
		// The export writes the rows back in the same escaped form.
		assertEquals(Arrays.asList(header, "{Current Contributor}", "a\\,b", "\\N"), export(0));
		assertEquals(Arrays.asList(header, "{Current Contributor}"), export(1));
		// the data driver reads the imported rows of the project's snapshot with SQL
		ServiceQuery.cleanCache(IReportsSnapshotService.SNAPSHOT_NAME);
		// The driver gives the unescaped a,b, and the null comes out as "null" through rows.
		assertEquals(Arrays.asList("{Current Contributor}", "a,b", "null"), ServiceQueryRulesTest.rows(ServiceQueryRulesTest.query(
				"REPORTS_SNAPSHOT", DataSetType.NORMAL, false, "fact", "VARIABLES", "selectedFields", "VARIABLE")));
		// wrong inputs
		assertEquals(404, post("updateSnapshotData", "snapshotName=NO_SUCH").status);
		assertEquals(404, post("createSnapshotSchema", "snapshotName=NO_SUCH").status);
		assertEquals(500, post("importSnapshotData", "filePath=" + enc(file.getPath() + ".missing")).status);
		assertEquals("null", TestServer.get(TestServer.REST + "snapshotDescriptor?snapshotName=NO_SUCH").body);
	}

	/** The number of rows of COMMON_SNAPSHOT.TIME in an export. */
	private static int timeRows(File export) throws Exception {
		// Counts the lines from after the TIME header up to the next "#TABLE" line or the end.
		List<String> lines = Files.readAllLines(export.toPath());
		int start = lines.indexOf("#TABLE,COMMON_SNAPSHOT,TIME,TIME") + 1;
		int end = start;
		while (end < lines.size() && !lines.get(end).startsWith("#TABLE"))
			end++;
		return end - start;
	}

	@Test
	public void restUpdateAppendsTimeAndRefillsTheReportsSnapshot() throws Exception {
		File all = File.createTempFile("export-all", ".csv");
		assertEquals(200, post("exportAllSnapshotData", "recordCount=0&filePath=" + enc(all.getPath())).status);
		int before = timeRows(all);
		assertEquals(200, post("updateAllSnapshotData", "").status);
		assertEquals(200, post("exportAllSnapshotData", "recordCount=0&filePath=" + enc(all.getPath())).status);
		// Exactly one TIME row is added per full update.
		assertEquals(before + 1, timeRows(all));
		// an update asks ReportsSnapshotService for VARIABLES without parameter values: it answers none
		assertEquals(200, post("updateSnapshotData", "snapshotName=REPORTS_SNAPSHOT").status);
		assertEquals(Arrays.asList("#TABLE,REPORTS_SNAPSHOT,VARIABLES,VARIABLE"), export(0));
	}

	@Test
	public void reportsSnapshotDefinesVariablesAndEchoesParameterValues() throws Exception {
		ISnapshotService service = TestServer.service(ISnapshotExtensionService.class).getSnapshotService();
		// The extension's snapshot service is the same instance as the reports snapshot service.
		assertTrue(service == TestServer.service(IReportsSnapshotService.class));
		ISnapshotDescriptor snapshot = TestServer.service(IInternalDataWarehouseService.class).fetchSnapshotDescriptorByName("REPORTS_SNAPSHOT");
		IDataDescriptor table = (IDataDescriptor) snapshot.getTableDescriptor("VARIABLES");
		IFieldDescriptor[] fields = table.getFieldDescriptors().toArray(new IFieldDescriptor[0]);
		// 2097153 is 0x200000 | 0x1, the any-name-variable bit and the bit set on the VARIABLE
		// column.
		assertEquals("VARIABLE STRING 2097153", fields[0].getName() + ' ' + fields[0].getFieldKind() + ' ' + fields[0].getFlags());
		// Each value of the one parameter row comes back as its own single-value row.
		Object[][] rows = service.queryData(table, fields, fields, new Object[][] { { "{Current Contributor}", "x" } }, 10, 0, null, null, null);
		assertArrayEquals(new Object[][] { { "{Current Contributor}" }, { "x" } }, rows);
		// Without parameter values the service answers null rather than rows.
		assertNull(service.queryData(table, fields, new IFieldDescriptor[0], new Object[0][], 10, 0, null, null, null));
	}

	@Test
	public void reportFromBundleRendersContributorsThroughTheDataDriver() throws Exception {
		// nanoTime makes the name unique, so the check finds this contributor and not one from an
		// earlier run.
		String user = "render-" + System.nanoTime();
		AbstractService.login(user);
		AbstractService.logout();
		// Renders the bundled contributors design, whose data set goes through the reports data
		// driver.
		String html = TestServer.get(TestServer.REST + "renderedReportFromBundle?bundle=com.ibm.team.reports.service"
				+ "&path=/reports/contributors.rptdesign&parameterName=none&parameterValue=none").body;
		assertTrue(html, html.contains("<div>" + user + "</div>"));
	}

	@Test
	public void warehouseUpdateLeavesReportsAloneWithoutTheUpdateCacheLicence() throws Exception {
		IInternalReportService reports = TestServer.service(IInternalReportService.class);
		String projectArea = TestServer.projectArea().getItemId().getUuidValue();
		// deployed by the start; its design comes from the bundle
		IReportDescriptor report = (IReportDescriptor) reports.fetchReportDescriptor(projectArea, "com.ibm.team.reports.contributors").getWorkingCopy();
		// Clearing the flag first makes supportsDataCaching prove that processReportDescriptor set
		// it.
		report.setDataCachingSupport(false);
		// its only data source is the reports data driver, so its data may be cached
		reports.getReportEngine(report).processReportDescriptor(report, IReportEngineService.COMPUTE_DATA_CACHING_FLAG);
		assertTrue(report.supportsDataCaching());
		reports.saveReportDescriptor(report);
		report = reports.fetchReportDescriptor(projectArea, "com.ibm.team.reports.contributors");
		TestServer.service(IInternalDataWarehouseService.class).updateSnapshotData("REPORTS_SNAPSHOT");
		// An unchanged state id means the warehouse update did not save the report again.
		assertEquals(report.getStateId(), reports.fetchReportDescriptor(projectArea, "com.ibm.team.reports.contributors").getStateId());
		reports.flushAllParameterValues();
	}
}
