/*
 * Tests the rules that the report, folder and query descriptor services keep: report ids are
 * unique within a project area, stale saves are refused, deletes cascade, sharing reaches
 * subfolders, default links are skipped or cleared, private items show only to their owner, and
 * queries saved without a folder get root folders. The helpers that create descriptors and call
 * the REST layer come from DescriptorJobsTest through the static imports. Each test builds its own
 * items on the shared TestServer and suffixes names with tag so tests never collide. The After
 * hook logs out, so a login made in one test never carries into the next.
 */
package com.ibm.team.reports.service.internal;

import static com.ibm.team.reports.service.internal.DescriptorJobsTest.MY_REPORTS;
import static com.ibm.team.reports.service.internal.DescriptorJobsTest.internal;
import static com.ibm.team.reports.service.internal.DescriptorJobsTest.newFolder;
import static com.ibm.team.reports.service.internal.DescriptorJobsTest.newQuery;
import static com.ibm.team.reports.service.internal.DescriptorJobsTest.newReport;
import static com.ibm.team.reports.service.internal.DescriptorJobsTest.ok;
import static com.ibm.team.reports.service.internal.DescriptorJobsTest.pa;
import static com.ibm.team.reports.service.internal.DescriptorJobsTest.reports;
import static com.ibm.team.reports.service.internal.DescriptorJobsTest.team;
import static com.ibm.team.reports.service.internal.DescriptorJobsTest.uuidOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.service.ReportDescriptorConflictException;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

/** The rules that the descriptor jobs rest on. */
public class DescriptorRulesTest {

	/**
	 * The nanosecond clock in base 36, taken once per test instance; JUnit 4 creates a new
	 * instance for each test method, so each test gets its own suffix.
	 */
	private final String tag = Long.toString(System.nanoTime(), 36);

	@After
	public void logout() {
		// Clears whichever user the test logged in as, so the next test starts with no login.
		AbstractService.logout();
	}

	/**
	 * Answers whether the item can still be fetched: an ItemNotFoundException from fetchItem means
	 * it is gone, and any other exception propagates and fails the test.
	 */
	private static boolean exists(IItem item) throws Exception {
		try {
			TestServer.service(IRepositoryItemService.class).fetchItem(item, null);
			return true;
		} catch (ItemNotFoundException e) {
			return false;
		}
	}

	@Test
	public void reportIdsAreUniquePerProjectArea() throws Exception {
		IProjectArea pa = TestServer.projectArea();
		// The first report claims the id, and the second gets a different one so that it can be
		// moved onto the taken id below.
		newReport("first." + tag, pa);
		IReportDescriptor second = newReport("second." + tag, pa);
		try {
			newReport("first." + tag, pa);
			fail("new report with a taken id");
		} catch (ReportDescriptorConflictException expected) {
		}
		// A fresh working copy of the stored second report; changing its id to the taken one must
		// be refused on save, just as creating a report with that id was.
		IReportDescriptor renamed = (IReportDescriptor) internal().fetchReportDescriptor(pa(), second.getId()).getWorkingCopy();
		renamed.setId("first." + tag);
		try {
			reports().saveReportDescriptor(renamed);
			fail("report moved onto a taken id");
		} catch (ReportDescriptorConflictException expected) {
		}
		// the same id in another project area is no conflict
		newReport("first." + tag, com.ibm.team.process.internal.service.ProcessSetup.createProjectArea("Ids " + tag));
	}

	@Test
	public void staleSavesAreRefused() throws Exception {
		IReportDescriptor report = newReport("stale." + tag, TestServer.projectArea());
		IFolderDescriptor folder = newFolder("Stale" + tag, DescriptorJobsTest.ADMIN, null);
		IReportQueryDescriptor query = newQuery("StaleQ" + tag, report, folder);
		// Both working copies below come from this one fetched state; the first save moves the
		// stored state on, so the second copy is based on old data and its save must throw
		// StaleDataException.
		IFolderDescriptor stored = (IFolderDescriptor) TestServer.service(IRepositoryItemService.class).fetchItem(folder, null);
		reports().saveFolderDescriptor((IFolderDescriptor) stored.getWorkingCopy());
		try {
			reports().saveFolderDescriptor((IFolderDescriptor) stored.getWorkingCopy());
			fail("stale folder saved");
		} catch (StaleDataException expected) {
		}
		// Both copies are fetched before either is saved; saving one makes the other stale, the
		// same rule as for folders.
		IReportQueryDescriptor one = (IReportQueryDescriptor) internal().fetchQueryDescriptor(query.getItemId().getUuidValue()).getWorkingCopy();
		IReportQueryDescriptor two = (IReportQueryDescriptor) internal().fetchQueryDescriptor(query.getItemId().getUuidValue()).getWorkingCopy();
		reports().saveQueryDescriptor(one, false);
		try {
			reports().saveQueryDescriptor(two, false);
			fail("stale query saved");
		} catch (StaleDataException expected) {
		}
	}

	@Test
	public void deletingAFolderOrReportDeletesWhatItHolds() throws Exception {
		IProjectArea pa = TestServer.projectArea();
		IReportDescriptor report = newReport("holds." + tag, pa);
		// The folders and the default query link belong to this logged-in contributor.
		IContributorHandle erin = AbstractService.login("erin");
		IFolderDescriptor root = newFolder("Holds" + tag, erin, null);
		IFolderDescriptor sub = newFolder("Sub" + tag, erin, root);
		IReportQueryDescriptor query = newQuery("HoldsQ" + tag, report, sub);
		IReportQueryDescriptor other = newQuery("OtherQ" + tag, report, null);
		// The default link points into the folder tree, so the test can check that deleting the
		// folder also clears the link.
		reports().setDefaultQueryDescriptor(erin, query);

		// The delete goes down through the subfolder, and the array it answers holds every
		// descriptor removed.
		assertEquals(3, reports().deleteFolderDescriptor(root).length); // query, sub, root
		assertFalse(exists(query) || exists(sub) || exists(root));
		assertNull(internal().getDefaultQueryDescriptor(erin, pa));
		// This query has no folder, so the folder delete leaves it alone; it goes only when its
		// report is deleted below.
		assertTrue(exists(other));
		AbstractService.logout();
		// Deleting the report takes all of its queries with it, including the one kept outside any
		// folder.
		reports().deleteReportDescriptor(report);
		assertFalse(exists(other) || exists(report));
	}

	@Test
	public void sharingAFolderSharesItsSubfoldersOfTheSameArea() throws Exception {
		IFolderDescriptor root = newFolder("Share" + tag, DescriptorJobsTest.ADMIN, null);
		IFolderDescriptor sub = newFolder("ShareSub" + tag, DescriptorJobsTest.ADMIN, root);
		// The root is refetched as a working copy and set up again as shared in the same project
		// area; the subfolder, read back from the store, must then be shared as well.
		root = (IFolderDescriptor) TestServer.service(IRepositoryItemService.class).fetchItem(root, null).getWorkingCopy();
		root.setup(TestServer.projectArea(), TestServer.projectArea(), null, true);
		reports().saveFolderDescriptor(root);
		assertTrue(((IFolderDescriptor) TestServer.service(IRepositoryItemService.class).fetchItem(sub, null)).isShared());
	}

	@Test
	public void defaultLinksToAQueryOfAReportWithoutProjectAreaAreSkipped() throws Exception {
		// The report has no project area, so a default link to its query matches no area and the
		// lookup for the test project area answers null.
		IReportDescriptor report = newReport("noarea." + tag, null);
		IContributorHandle hank = AbstractService.login("hank" + tag);
		reports().setDefaultQueryDescriptor(hank, newQuery("NoArea" + tag, report, null));
		assertNull(internal().getDefaultQueryDescriptor(hank, TestServer.projectArea()));
	}

	@Test
	public void privateFoldersAndQueriesShowOnlyToTheirOwner() throws Exception {
		String pa = pa();
		newReport("own." + tag, TestServer.projectArea());
		// These saves go through the REST layer as the given user; the query saves answer the new
		// query's id in the body, and the shared one has its quotes stripped so it can be compared
		// with uuidOf below.
		ok("saveFolderDescriptor", "name=Own" + tag + "&processAreaUUID=" + pa, "alice");
		String query = ok("saveQueryDescriptor", "reportUUID=own." + tag + "&projectAreaUUID=" + pa + "&name=OwnQ" + tag, "alice").body;
		String shared = ok("saveQueryDescriptor", "reportUUID=own." + tag + "&projectAreaUUID=" + pa
				+ "&name=SharedQ" + tag + "&sharedIfNullFolder=true", "alice").body.replace("\"", "");
		// Listing under MY_REPORTS shows the caller's private items: the owner sees the folder and
		// the query, another user sees neither.
		assertTrue(ok("folderDescriptors?parentUUID=" + MY_REPORTS, null, "alice").body.contains("Own" + tag));
		assertTrue(ok("queryDescriptors?folderUUID=" + MY_REPORTS, null, "alice").body.contains(query));
		assertFalse(ok("folderDescriptors?parentUUID=" + MY_REPORTS, null, "bob").body.contains("Own" + tag));
		assertFalse(ok("queryDescriptors?folderUUID=" + MY_REPORTS, null, "bob").body.contains(query));
		// The shared query is visible to the other user, listed under a different folder id.
		assertEquals(shared, uuidOf(ok("queryDescriptors?folderUUID=_rZGiAKKdEdyBG7zOU69OLg", null, "bob").body, "SharedQ" + tag));
	}

	@Test
	public void queriesWithoutFolderShareOneRootFolderPerOwner() throws Exception {
		IReportDescriptor report = newReport("root." + tag, TestServer.projectArea());
		AbstractService.login("frank" + tag);
		// Two queries saved by one owner with no folder must both land in the same root folder.
		IReportQueryDescriptor first = newQuery("A", report, null);
		IReportQueryDescriptor second = newQuery("B", report, null);
		assertTrue(first.getFolder().sameItemId(second.getFolder()));
		// Created by hand instead of through newQuery so that the save can pass true; the folder
		// is read from this same object afterwards, so the save sets it in place.
		IReportQueryDescriptor shared = (IReportQueryDescriptor) IReportQueryDescriptor.ITEM_TYPE.createItem();
		shared.setReport(report);
		shared.setName("C");
		reports().saveQueryDescriptor(shared, true);
		// The shared save picks a separate root folder, named "Shared Reports", instead of the
		// owner's private one.
		assertFalse(shared.getFolder().sameItemId(first.getFolder()));
		assertEquals("Shared Reports", ((IFolderDescriptor) TestServer.service(IRepositoryItemService.class).fetchItem(shared.getFolder(), null)).getName());
	}

	@Test
	public void sharedTeamFoldersGoThroughProcessAdvice() throws Exception {
		IReportDescriptor report = newReport("team." + tag, TestServer.projectArea());
		IContributorHandle gina = AbstractService.login("gina");
		IFolderDescriptor folder = (IFolderDescriptor) IFolderDescriptor.ITEM_TYPE.createItem();
		folder.setName("Team" + tag);
		// A shared folder of the team area owned by the logged-in user; the team default query set
		// below points into it.
		folder.setup(TestServer.projectArea(), team(), gina, true);
		reports().saveFolderDescriptor(folder);
		IReportQueryDescriptor query = newQuery("TeamQ" + tag, report, folder);
		reports().setDefaultTeamQueryDescriptor(team(), query);
		// The folder and its query make two deleted items, even though the query is the team's
		// default.
		assertEquals(2, reports().deleteFolderDescriptor(folder).length);
		assertFalse(exists(query) || exists(folder));
	}
}
