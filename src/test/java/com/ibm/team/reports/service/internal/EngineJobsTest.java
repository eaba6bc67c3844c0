/*
 * Exercises report rendering and the parameter lookups through the REST layer and the internal
 * service, on a sample design that is loaded from the test resources and saved as a new report
 * descriptor each time. save stores the design as content and saves the descriptor through
 * IReportService, report builds the query string that names the project area and the report, and
 * get and post send requests through TestServer and answer their status and body. The tests cover
 * rendering by report, by saved query and by bundle path, the parameter and group listings,
 * clearing of the parameter cache, refusal of unknown items and parameters, and refusal of a
 * design that does not open.
 */
package com.ibm.team.reports.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.service.IReportService;
import com.ibm.team.reports.common.service.ReportContentsInvalidException;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.reports.service.internal.TestServer.Answer;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;

/** Rendering and parameter jobs through the BIRT report engine, on reports saved as a client would. */
public class EngineJobsTest {

	/**
	 * Used where no stored report or query should match; every lookup with it is expected to
	 * answer 404.
	 */
	private static final String UNKNOWN = "_BBBBBBBBBBBBBBBBBBBBBB"; //$NON-NLS-1$

	/** Saves a report with the given design through the registered IReportService; answers its item id. */
	private static IReportDescriptor save(byte[] design, boolean dataCaching) throws Exception {
		IProjectArea projectArea = TestServer.projectArea();
		IReportDescriptor report = (IReportDescriptor) IReportDescriptor.ITEM_TYPE.createItem();
		// The nanosecond clock makes the id differ on every call, so repeated saves in the one
		// project area never hit the unique-id rule.
		String id = "engine." + System.nanoTime(); //$NON-NLS-1$
		report.setId(id);
		report.setName(id);
		report.setup(projectArea, projectArea, AbstractService.login("ADMIN"), true); //$NON-NLS-1$
		// The design bytes are stored as content first, and the descriptor carries only a
		// reference to them under the rptdesign key.
		IContent content = TestServer.service(IContentService.class).storeContent("text/xml", "UTF-8", new ByteArrayInputStream(design), design.length); //$NON-NLS-1$ //$NON-NLS-2$
		report.setDesignContent("rptdesign", content); //$NON-NLS-1$
		report.setDataCachingSupport(dataCaching);
		// designThatDoesNotOpenIsRefusedOnSave relies on this save throwing
		// ReportContentsInvalidException for a design that does not open.
		TestServer.service(IReportService.class).saveReportDescriptor(report);
		return report;
	}

	private static String sampleReport(boolean dataCaching) throws Exception {
		try (InputStream in = EngineJobsTest.class.getResourceAsStream("/reports/sample.rptdesign")) { //$NON-NLS-1$
			// Reads the whole resource, closes the stream through try-with-resources and answers
			// the saved report's UUID string.
			return save(in.readAllBytes(), dataCaching).getItemId().getUuidValue();
		}
	}

	private static String report(String report) throws Exception {
		// For a report item "_r" this gives "projectAreaUUID=<area uuid>&reportUUID=_r", and
		// callers append further parameters with '&'.
		return "projectAreaUUID=" + TestServer.projectArea().getItemId().getUuidValue() + "&reportUUID=" + report; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static Answer get(String name, String query) throws Exception {
		// GET carries the parameters in the URL, while post sends the same string as the request
		// body.
		return TestServer.get(TestServer.REST + name + '?' + query);
	}

	private static Answer post(String name, String body) throws Exception {
		return TestServer.call(TestServer.REST + name, body, null);
	}

	private static void assertRendered(String value, Answer answer) {
		// The response body is the assertion message, so a failure shows what the server answered.
		assertEquals(answer.body, 200, answer.status);
		// The sample design writes the greeting parameter into a div, so finding the value proves
		// the parameter reached the engine.
		assertTrue(answer.body, answer.body.contains("<div>" + value + "</div>")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void rendersReportToHtml() throws Exception {
		String report = report(sampleReport(false));
		assertRendered("Welcome", get("renderedReport", report + "&parameterName=greeting&parameterValue=Welcome")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The POST also asks for a cached answer, yet it must still render its own value, not the
		// one rendered just before.
		assertRendered("Hello", post("renderReport", report + "&parameterName=greeting&parameterValue=Hello&getCached=true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void rendersSavedQueryToHtmlWithRequestValuesWinning() throws Exception {
		// Saves a shared query with greeting set to Welcome; the body is the new query id in
		// quotes.
		Answer saved = post("saveQueryDescriptor", report(sampleReport(false)) + "&name=engine&sharedIfNullFolder=true&parameterName=greeting&parameterValue=Welcome"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(saved.body, 200, saved.status);
		String query = "queryUUID=" + saved.body.replace("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertRendered("Welcome", get("renderedQuery", query)); //$NON-NLS-1$ //$NON-NLS-2$
		// A value given in the request wins over the one stored in the query.
		assertRendered("Hello", post("renderQuery", query + "&parameterName=greeting&parameterValue=Hello")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void rendersDesignFromBundle() throws Exception {
		assertRendered("Hi", get("renderedReportFromBundle", "bundle=com.ibm.team.reports.service&path=/reports/sample.rptdesign&parameterName=greeting&parameterValue=Hi")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Answer missing = get("renderedReportFromBundle", "bundle=com.ibm.team.reports.service&path=/reports/none.rptdesign&parameterName=greeting&parameterValue=Hi"); //$NON-NLS-1$ //$NON-NLS-2$
		// A bundle path with no design behind it must answer an error status of 400 or more.
		assertTrue(missing.body, missing.status >= 400);
	}

	@Test
	public void answersParametersValueListsAndGroupValues() throws Exception {
		String report = report(sampleReport(false));
		Answer parameters = get("parameters", report); //$NON-NLS-1$
		// The JSON must hold greeting as a parameter and a details group whose first parameter is
		// mark.
		assertTrue(parameters.body, parameters.body.contains("\"name\":\"greeting\"") && parameters.body.contains("\"name\":\"details\",\"label\":\"Details\",\"parameters\":[{\"name\":\"mark\"")); //$NON-NLS-1$ //$NON-NLS-2$
		Answer values = get("parameterValues", report + "&parameter=greeting"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(values.body, values.body.contains("\"values\":[\"Hello\",\"Welcome\"]")); //$NON-NLS-1$
		Answer group = get("parameterGroupValues", report + "&groupName=details"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(group.body, group.body.contains("\"groupName\":\"details\"") && group.body.contains("\"labels\":[\"Exclamation\",\"Period\"]")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void flushAndUpdateClearCachedParameterValues() throws Exception {
		// Data caching is on, so a value lookup stores its answer under a key that begins with the
		// report's item id.
		String item = sampleReport(true);
		IInternalReportStorageService storage = TestServer.service(IInternalReportStorageService.class);
		// Each round fills the cache by asking for values and then runs the named call, which must
		// empty it again.
		for (String name : new String[] { "flushParameterValues", "updateParameterValues" }) { //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(200, get("parameterValues", report(item) + "&parameter=greeting").status); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(cached(storage, item));
			// Neither call needs any parameters, so the body is empty.
			Answer answer = post(name, ""); //$NON-NLS-1$
			assertEquals(answer.body, 200, answer.status);
			assertFalse(name, cached(storage, item));
		}
	}

	@Test
	public void filteredValuesAreNotAnsweredFromTheCache() throws Exception {
		IReportDescriptorHandle report = (IReportDescriptorHandle) IReportDescriptor.ITEM_TYPE.createItemHandle(UUID.valueOf(sampleReport(true)), null);
		IInternalReportService internal = TestServer.service(IInternalReportService.class);
		assertEquals(Arrays.asList("Hello", "Welcome"), internal.getParameterValues(report, "greeting", false, null, null).getValues()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The unfiltered call above has just filled the cache, yet the filtered call with "wel"
		// must answer only Welcome instead of the cached full list.
		assertEquals(Arrays.asList("Welcome"), internal.getParameterValues(report, "greeting", false, "wel", null).getValues()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static boolean cached(IInternalReportStorageService storage, String item) throws Exception {
		// Scans every key stored under the parameter cache type for one that begins with the
		// report's item id.
		return Arrays.stream(storage.fetchKeys("com.ibm.team.reports.parameter.cache")).anyMatch(k -> k.startsWith(item)); //$NON-NLS-1$
	}

	@Test
	public void unknownReportOrParameterIsRefused() throws Exception {
		for (String name : new String[] { "renderedReport", "parameters", "parameterValues", "parameterGroupValues" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// Every parameter the four endpoints need is supplied, so only the unknown report can
			// cause the 404.
			Answer answer = get(name, report(UNKNOWN) + "&parameter=greeting&groupName=details&parameterName=greeting&parameterValue=Hi"); //$NON-NLS-1$
			assertEquals(name + answer.body, 404, answer.status);
		}
		assertEquals(404, get("renderedQuery", "queryUUID=" + UNKNOWN).status); //$NON-NLS-1$ //$NON-NLS-2$
		String report = report(sampleReport(false));
		// The report exists but has no parameter by that name, so the answer is an error naming
		// it; greeting is a parameter, not a group, so the group lookup fails the same way.
		Answer parameter = get("parameterValues", report + "&parameter=nope"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(parameter.body, parameter.status >= 400 && parameter.body.contains("No parameter nope")); //$NON-NLS-1$
		Answer group = get("parameterGroupValues", report + "&groupName=greeting"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(group.body, group.status >= 400 && group.body.contains("No parameter group greeting")); //$NON-NLS-1$
	}

	@Test
	public void designThatDoesNotOpenIsRefusedOnSave() throws Exception {
		try {
			// These bytes are not a valid design; the save must throw before fail is reached.
			save("<report>not a design".getBytes("UTF-8"), false); //$NON-NLS-1$ //$NON-NLS-2$
			fail();
		} catch (ReportContentsInvalidException e) {
			// refused
		}
	}
}
