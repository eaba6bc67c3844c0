/*
 * Runs integration tests against TestServer for folders, report descriptors, saved and temporary
 * queries, defaults and capability probes. Most calls go over REST as form bodies sent for a named
 * user, or for none. Other calls go straight to IReportService and IInternalReportService. The
 * static helpers create a report from the sample design, folders and queries, and other test
 * classes can reuse them. Server state is shared, so every name and id carries a per-instance tag,
 * and each test logs out afterwards.
 */
package com.ibm.team.reports.service.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.service.ProcessSetup;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.service.IReportService;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.TestServer.Answer;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;

/** Folders, report descriptors, saved queries and defaults. */
public class DescriptorJobsTest {

	/**
	 * UUID of the per-user "My Reports" root folder. The root listing must contain it, and a query
	 * saved with no folder is listed under it.
	 */
	static final String MY_REPORTS = "_hBQkcKKdEdyBG7zOU69OLg";

	/** The administrator, owner of the reports and folders that the tests create as nobody in particular. */
	static final IContributorHandle ADMIN = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null);

	/**
	 * The tag is System.nanoTime written in base 36. For example, 1295 becomes "zz" (35·36+35).
	 * JUnit makes a new instance for each test, so ids and names from earlier runs on the same
	 * server do not collide.
	 */
	private final String tag = Long.toString(System.nanoTime(), 36);

	@After
	public void logout() {
		AbstractService.logout();
	}

	/**
	 * Returns the Answer without checking the status, so tests use it where an error status or
	 * message is expected.
	 */
	private static Answer rest(String name, String body, String user) throws Exception {
		return TestServer.call(TestServer.REST + name, body, user);
	}

	/**
	 * Passing the body as the assertion message shows the server's error text when the status is
	 * not 200.
	 */
	static Answer ok(String name, String body, String user) throws Exception {
		Answer answer = rest(name, body, user);
		assertEquals(answer.body, 200, answer.status);
		return answer;
	}

	/** The UUID of the DTO (folder or query) with the name in a JSON list. */
	static String uuidOf(String json, String name) {
		// Finds a key ending in "UUID" that is directly followed by the quoted name, so it relies
		// on that field order and on compact JSON. For example, {"folderUUID":"_x","name":"R1"}
		// with name R1 gives "_x". Pattern.quote keeps characters in the name literal, and the
		// method returns null when there is no match.
		Matcher m = Pattern.compile("\"\\w+UUID\":\"([^\"]+)\",\"name\":\"" + Pattern.quote(name) + "\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	static String pa() throws Exception {
		// REST parameters take the project area as its UUID string.
		return TestServer.projectArea().getItemId().getUuidValue();
	}

	static ITeamAreaHandle team() throws Exception {
		// Later assertions expect this first team area to be the one named "Reports Team".
		return TestServer.projectArea().getTeamAreas().get(0);
	}

	static IReportService reports() throws Exception {
		return TestServer.service(IReportService.class);
	}

	static IInternalReportService internal() throws Exception {
		return TestServer.service(IInternalReportService.class);
	}

	/** A shared report of the project area whose design is the sample design, saved by the administrator. */
	static IReportDescriptor newReport(String id, IProjectArea area) throws Exception {
		// Stores the sample design as text/xml content of the full byte length. If the resource
		// were missing, getResourceAsStream would return null and readAllBytes would throw.
		IContent content;
		try (InputStream in = DescriptorJobsTest.class.getResourceAsStream("/reports/sample.rptdesign")) {
			byte[] bytes = in.readAllBytes();
			content = TestServer.service(IContentService.class).storeContent("text/xml", "UTF-8",
					new java.io.ByteArrayInputStream(bytes), bytes.length);
		}
		IReportDescriptor report = (IReportDescriptor) IReportDescriptor.ITEM_TYPE.createItem();
		report.setId(id);
		report.setName("Report " + id);
		report.setup(area, area, ADMIN, true);
		// The design is stored under the "rptdesign" extension, which the REST read reports as
		// fileExtension and fetchAllSupportedFileExtensions returns.
		report.setDesignContent("rptdesign", content);
		reports().saveReportDescriptor(report);
		return report;
	}

	static IFolderDescriptor newFolder(String name, IContributorHandle owner, IFolderDescriptor parent) throws Exception {
		IFolderDescriptor folder = (IFolderDescriptor) IFolderDescriptor.ITEM_TYPE.createItem();
		folder.setName(name);
		folder.setup(TestServer.projectArea(), TestServer.projectArea(), owner, false);
		// A null parent makes a root folder, which the root listings below expect to find.
		folder.setParent(parent);
		reports().saveFolderDescriptor(folder);
		return folder;
	}

	static IReportQueryDescriptor newQuery(String name, IReportDescriptor report, IFolderDescriptor folder) throws Exception {
		IReportQueryDescriptor query = (IReportQueryDescriptor) IReportQueryDescriptor.ITEM_TYPE.createItem();
		query.setName(name);
		query.setReport(report);
		query.setFolder(folder);
		// The greeting parameter holds the query name, so each query's parameters can be told
		// apart.
		query.getParameters().put("greeting", name);
		reports().saveQueryDescriptor(query, false);
		return query;
	}

	// --- the jobs, as their start joins them

	@Test
	public void foldersOverRest() throws Exception {
		String pa = pa();
		String team = team().getItemId().getUuidValue();
		// The system roots can be read with no user and include My Reports.
		assertTrue(ok("systemRootFolderDescriptors", null, null).body.contains("\"name\":\"My Reports\""));
		ok("saveFolderDescriptor", "name=Root" + tag + "&description=d&processAreaUUID=" + pa, "alice");
		String roots = ok("rootFolderDescriptors?flags=12&projectAreaUUID=" + pa, null, "alice").body;
		String root = uuidOf(roots, "Root" + tag);
		// With these flags, the root listing must hold both the new folder, tagged with the
		// project area, and My Reports.
		assertTrue(roots, root != null && roots.contains(MY_REPORTS) && roots.contains("\"processAreaUUID\":\"" + pa));
		ok("saveFolderDescriptor", "name=Child" + tag + "&processAreaUUID=" + pa + "&parentUUID=" + root, "alice");
		String child = uuidOf(ok("folderDescriptors?parentUUID=" + root, null, "alice").body, "Child" + tag);
		assertTrue(child != null);
		// The new root is also listed as a child of My Reports.
		assertTrue(ok("folderDescriptors?parentUUID=" + MY_REPORTS, null, "alice").body.contains(root));

		ok("renameFolderDescriptor", "name=Renamed" + tag + "&folderUUID=" + root, "alice");
		// modify: shared in the team area; the child takes both over
		ok("saveFolderDescriptor", "folderUUID=" + root + "&name=Renamed" + tag + "&shared=true&processAreaUUID=" + team, "alice");
		String children = ok("folderDescriptors?parentUUID=" + root, null, "alice").body;
		// The child now carries the team area and shared=true. The substring depends on the
		// processAreaUUID, parentUUID, shared field order.
		assertTrue(children, children.contains("\"processAreaUUID\":\"" + team + "\",\"parentUUID\":\"" + root + "\",\"shared\":true"));
		// Because the folder is shared, a second user sees it among the roots.
		assertTrue(uuidOf(ok("rootFolderDescriptors?flags=1", null, "bob").body, "Renamed" + tag) != null);

		ok("deleteFolderDescriptor", "folderUUID=" + root, "alice");
		assertFalse(ok("rootFolderDescriptors?flags=0", null, "alice").body.contains(root));
		// Deleting the root also leaves nothing under it, so the child listing is an empty JSON
		// array.
		assertEquals("[]", ok("folderDescriptors?parentUUID=" + root, null, "alice").body);

		// A missing name or an empty name gives 400, and a missing folder UUID gives an error
		// message in the body.
		assertEquals(400, rest("saveFolderDescriptor", "description=no+name", "alice").status);
		assertEquals(400, rest("renameFolderDescriptor", "name=&folderUUID=" + child, "alice").status);
		assertTrue(rest("deleteFolderDescriptor", "", "alice").body.contains("The folder is missing."));
	}

	@Test
	public void reportDescriptorsOverRest() throws Exception {
		String pa = pa();
		IReportDescriptor report = newReport("rest." + tag, TestServer.projectArea());
		String uuid = report.getItemId().getUuidValue();
		assertTrue(ok("reportDescriptors?projectAreaUUID=" + pa, null, "alice").body.contains(uuid));
		// The reportUUID parameter is given the report id, not the item UUID, and the lookup still
		// succeeds.
		String one = ok("reportDescriptor?projectAreaUUID=" + pa + "&reportUUID=rest." + tag, null, "alice").body;
		assertTrue(one, one.contains(uuid) && one.contains("\"fileExtension\":\"rptdesign\""));
		assertEquals("true", ok("doesReportDescriptorExist?projectAreaUUID=" + pa + "&reportId=rest." + tag, null, null).body);
		assertEquals("false", ok("doesReportDescriptorExist?projectAreaUUID=" + pa + "&reportId=none." + tag, null, null).body);
		// The id is unique through the tag, so exactly one project area contains it.
		assertEquals("[\"" + pa + "\"]", ok("containingProjectAreaItemIds?reportId=rest." + tag, null, null).body);

		assertTrue(rest("doesReportDescriptorExist?projectAreaUUID=" + pa, null, null).body.contains("The report id is missing."));
		// An unknown report id gives 404 rather than an empty body.
		assertEquals(404, rest("reportDescriptor?projectAreaUUID=" + pa + "&reportUUID=none." + tag, null, null).status);
	}

	@Test
	public void queriesOverRest() throws Exception {
		String pa = pa();
		newReport("query." + tag, TestServer.projectArea());
		// The body is the new query UUID as a JSON string, so its quotes are stripped.
		String saved = ok("saveQueryDescriptor", "reportUUID=query." + tag + "&projectAreaUUID=" + pa
				+ "&name=Q" + tag + "&parameterName=greeting&parameterValue=Hi", "alice").body.replace("\"", "");
		// The save named no folder, and the query is listed under My Reports.
		String mine = ok("queryDescriptors?folderUUID=" + MY_REPORTS, null, "alice").body;
		assertEquals(saved, uuidOf(mine, "Q" + tag));
		ok("renameQueryDescriptor", "name=R" + tag + "&queryUUID=" + saved, "alice");
		String one = ok("queryDescriptor?queryUUID=" + saved, null, "alice").body;
		assertTrue(one, one.contains("\"name\":\"R" + tag + "\"") && one.contains("\"parameterValues\":[\"Hi\"]"));

		// temporary queries: kept in the REST temp store, found by queryDescriptor, gone after the delete
		String temp = ok("saveQueryParameters", "queryUUID=" + saved + "&parameterName=extra&parameterValue=1", "alice").body.replace("\"", "");
		String tempDto = ok("queryDescriptor?queryUUID=" + temp, null, "alice").body;
		// The temporary query merges the extra parameter with the saved greeting, listing names as
		// [extra, greeting], and has no folder.
		assertTrue(tempDto, tempDto.contains("\"parameterNames\":[\"extra\",\"greeting\"]") && !tempDto.contains("folderUUID"));
		// keepInTempStorage returns a different UUID whose query holds the new greeting value.
		String kept = ok("saveQueryDescriptor", "queryUUID=" + saved + "&keepInTempStorage=true&parameterName=greeting&parameterValue=Later", "alice").body.replace("\"", "");
		assertTrue(ok("queryDescriptor?queryUUID=" + kept, null, "alice").body.contains("Later"));
		// Only the temporary query is removed, and it then answers 404.
		ok("deleteQueryDescriptor", "onlyIfInTempStorage=true&queryUUID=" + temp, "alice");
		assertEquals(404, rest("queryDescriptor?queryUUID=" + temp, null, "alice").status);

		ok("deleteQueryDescriptor", "queryUUID=" + saved, "alice");
		assertEquals(404, rest("queryDescriptor?queryUUID=" + saved, null, "alice").status);

		// Two parameter names with one value is rejected with 400, as is saveQueryParameters
		// without a queryUUID.
		assertEquals(400, rest("saveQueryDescriptor", "reportUUID=query." + tag + "&projectAreaUUID=" + pa
				+ "&parameterName=a&parameterName=b&parameterValue=1", "alice").status);
		assertEquals(400, rest("saveQueryParameters", "parameterName=a&parameterValue=1", "alice").status);
	}

	@Test
	public void defaultsOverRest() throws Exception {
		String pa = pa();
		IReportDescriptor report = newReport("default." + tag, TestServer.projectArea());
		String query = ok("saveQueryDescriptor", "reportUUID=default." + tag + "&projectAreaUUID=" + pa + "&name=D" + tag, "alice").body.replace("\"", "");
		// The login returns the contributor handle whose UUID the default lookup needs.
		String alice = AbstractService.login("alice").getItemId().getUuidValue();
		ok("setDefaultQueryDescriptor", "queryUUID=" + query, "alice");
		assertTrue(ok("defaultQueryDescriptor?projectAreaUUID=" + pa + "&contributorUUID=" + alice, null, "alice").body.contains(query));
		// The current default report is kept and restored below, so later tests still see it.
		IReportDescriptorHandle deployed = internal().getDefaultReportDescriptor(TestServer.projectArea());
		reports().setDefaultReportDescriptor(TestServer.projectArea(), report);
		assertTrue(ok("defaultReportDescriptor?projectAreaUUID=" + pa, null, "alice").body.contains(report.getItemId().getUuidValue()));
		reports().setDefaultReportDescriptor(TestServer.projectArea(), deployed);

		// An empty body, with no queryUUID, gives 400.
		assertEquals(400, rest("setDefaultQueryDescriptor", "", "alice").status);
	}

	@Test
	public void capabilityProbes() throws Exception {
		// With no user, the three capability probes answer false while isDWAdmin answers true. For
		// the second user, isDWAdmin answers false.
		assertEquals("false", ok("canDeployQuery", null, null).body);
		assertEquals("false", ok("canManageFolder", null, null).body);
		assertEquals("false", ok("canSeeReports", null, null).body);
		assertEquals("true", ok("isDWAdmin", null, null).body);
		assertEquals("false", ok("isDWAdmin", null, "bob").body);
	}

	@Test
	public void reportServiceManagesReports() throws Exception {
		// A second project area, made unique by the tag, receives a copy of the report.
		IProjectArea other = ProcessSetup.createProjectArea("Other " + tag);
		IReportDescriptor report = newReport("managed." + tag, TestServer.projectArea());
		IReportDescriptor stored = internal().fetchReportDescriptor(pa(), "managed." + tag);
		assertEquals(report.getItemId(), stored.getItemId());
		assertTrue(stored.getDesignContent() != null);

		// reset: a report deployed from a parent project area goes back to the parent's contents
		IReportDescriptor copy = newReport("managed." + tag, other);
		// The stored copy is refetched as a working copy, because saving a stored state throws
		// IllegalArgumentException, as the end of this test shows.
		copy = (IReportDescriptor) internal().fetchReportDescriptor(other.getItemId().getUuidValue(), "managed." + tag).getWorkingCopy();
		((Item) copy).set("parentProjectArea", Item.toHandle(TestServer.projectArea()));
		// After parentProjectArea is pointed at the main area, the reset leaves the copy with no
		// design content.
		reports().resetReportDescriptor(copy);
		assertNull(internal().fetchReportDescriptor(other.getItemId().getUuidValue(), "managed." + tag).getDesignContent());

		// The first deleted item returned is the report itself.
		assertEquals(report.getItemId(), ((Item) reports().deleteReportDescriptor(report)[0]).getItemId());
		assertFalse(internal().doesReportDescriptorExist(TestServer.projectArea(), "managed." + tag));

		try {
			reports().saveReportDescriptor(stored);
			fail("a stored state is not a working copy");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void reportServiceManagesFoldersQueriesAndDefaults() throws Exception {
		IProjectArea pa = TestServer.projectArea();
		IReportDescriptor report = newReport("svc." + tag, pa);
		// The login makes this user the current one and the owner of the folder.
		IContributorHandle carol = AbstractService.login("carol");
		IFolderDescriptor folder = newFolder("Svc" + tag, carol, null);
		IReportQueryDescriptor query = newQuery("SvcQ" + tag, report, folder);
		IReportQueryDescriptor team = newQuery("SvcT" + tag, report, null);
		// Exactly two roots are expected: the new folder and My Reports. Their order is not fixed,
		// so whichever one is not the folder must be My Reports.
		IFolderDescriptor[] roots = internal().fetchRootFolderDescriptors(carol, pa, null, 4);
		assertEquals(Arrays.toString(roots), 2, roots.length);
		assertEquals("My Reports", (roots[0].sameItemId(folder) ? roots[1] : roots[0]).getName());
		// Only the query saved in the folder is counted, since the other query has no folder.
		assertEquals(1, internal().fetchQueryDescriptors(carol, pa, null, report, folder, 0).length);

		reports().setDefaultQueryDescriptor(carol, query);
		assertEquals(query.getItemId(), internal().getDefaultQueryDescriptor(carol, pa).getItemId());
		// The team default is set with no user logged in.
		AbstractService.logout();
		reports().setDefaultTeamQueryDescriptor(team(), team);
		IContributorHandle dave = AbstractService.login("dave" + tag);
		ProcessSetup.addMember(team(), dave);
		// A brand-new member of the team has no personal default, so the team query is returned,
		// and the team is their default process area.
		assertEquals(team.getItemId(), internal().getDefaultQueryDescriptor(dave, pa).getItemId());
		assertEquals(team().getItemId(), internal().getDefaultProcessArea(pa, dave).getItemId());

		// The first user logs back in to delete its own query and folder. The deleted query no
		// longer counts as its default.
		AbstractService.login("carol");
		reports().deleteQueryDescriptor(query);
		assertNull(internal().getDefaultQueryDescriptor(carol, pa));
		reports().deleteFolderDescriptor(folder);
		assertEquals(0, internal().fetchFolderDescriptors(carol, pa, null, folder, 0).length);

		try {
			// A null contributor is rejected with IllegalArgumentException.
			reports().setDefaultQueryDescriptor(null, team);
			fail("no contributor");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void reportServiceReadsAskTheLicenceAndTheInternalReadsAnswer() throws Exception {
		IProjectArea pa = TestServer.projectArea();
		IReportService service = reports();
		// The project area name and the team name are paired by index, and the pair resolves to
		// the first team area's ID below.
		String[] names = { pa.getName() };
		String[] teams = { "Reports Team" };
		int i = 0;
		// Every one of the 14 public reads must throw LicenseNotGrantedException. Any other
		// exception propagates and fails the test. The counter names the read in the failure
		// message, and the final count confirms that all 14 threw.
		for (java.util.concurrent.Callable<?> read : Arrays.<java.util.concurrent.Callable<?>> asList(
				() -> service.fetchFolderDescriptors(null, pa, null, null, 8), () -> service.fetchRootFolderDescriptors(null, pa, null, 8),
				() -> service.fetchReportDescriptors(null, pa, null, null, null, 0), () -> service.fetchReportDescriptor(pa(), "x"),
				() -> service.fetchQueryDescriptors(null, pa, null, null, null, 0), () -> service.fetchMissingSharedReportDescriptors(pa),
				() -> service.fetchMissingReportDescriptors(pa, pa), () -> service.getDefaultQueryDescriptor(null, pa),
				() -> service.getDefaultReportDescriptor(pa), () -> service.getDefaultProcessArea(pa, null),
				() -> service.resolveVariables(pa, 0, new String[0]), () -> service.doesReportDescriptorExist(pa, "x"),
				() -> service.getTeamAreaItemIds(names, teams), () -> service.fetchAllSupportedFileExtensions())) {
			try {
				read.call();
				fail("licence not asked, read " + i);
			} catch (LicenseNotGrantedException expected) {
				i++;
			}
		}
		assertEquals(14, i);

		IProjectArea other = ProcessSetup.createProjectArea("Source " + tag);
		newReport("read." + tag, other);
		// The report exists only in the other area. It comes back as a new item that still carries
		// its design content key.
		IReportDescriptor[] missing = internal().fetchMissingReportDescriptors(pa, other);
		assertEquals(1, missing.length);
		assertEquals("read." + tag, missing[0].getId());
		assertTrue(missing[0].isNewItem() && missing[0].getContents().containsKey("com.ibm.team.reports.design.rptdesign"));
		assertEquals(1, internal().fetchReportDescriptors(null, other, null, null, null, 1).length);
		assertEquals(2, internal().fetchMissingSharedReportDescriptors(other).length);
		assertArrayEquals(new String[] { "rptdesign" }, internal().fetchAllSupportedFileExtensions());
		assertArrayEquals(new Object[] { team().getItemId() }, internal().getTeamAreaItemIds(names, teams));
		// The "{Current Project Area}" placeholder resolves to the area's name, while a plain
		// string passes through unchanged.
		assertArrayEquals(new String[] { pa.getName(), "plain" },
				internal().resolveVariables(pa, 0x80, new String[] { "{Current Project Area}", "plain" }));
		try {
			// A null values array is rejected with IllegalArgumentException.
			internal().resolveVariables(pa, 0x80, null);
			fail("no values");
		} catch (IllegalArgumentException expected) {
		}
	}
}
