/*
 * Tests the handlers that the host server calls: the project set-up participant, the process
 * specification migration helper, the repository migration handler, the verifier, the project-move
 * source handler, the URL rewriter, the variable resolvers, report job tracking and the scheduled
 * cleanup. Each handler is created and activated as the host does, and its effects are checked
 * through IInternalReportService, the content service and the item store. The helpers at the top
 * save reports, folders and queries through the quick-save methods and move text in and out of
 * content storage. Most tests make a fresh project area with a random suffix, so the listings they
 * check hold only their own items. The scheduled tests poll until the server's own timer has done
 * its work, and the After hook logs out.
 */
package com.ibm.team.reports.service.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.junit.After;
import org.junit.Test;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.internal.common.model.ModelParser;
import com.ibm.team.process.internal.service.OperationReport;
import com.ibm.team.process.internal.service.ProcessServerService;
import com.ibm.team.process.internal.service.ProcessSetup;
import com.ibm.team.projectmove.internal.handler.ItemHandleDTO;
import com.ibm.team.projectmove.internal.handler.RepositoryIterator;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.IStorageNode;
import com.ibm.team.reports.common.internal.IReportBundleRegistry;
import com.ibm.team.reports.common.internal.ReportQueryDescriptor;
import com.ibm.team.reports.common.service.ReportDescriptorConflictException;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.reports.service.internal.process.ReportsProcessMigrationHelper;
import com.ibm.team.reports.service.internal.process.ReportsProjectMoveSourceHandler;
import com.ibm.team.reports.service.internal.process.ReportsProjectParticipant;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemStore;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

/** The handlers that the host calls, created and called as the host does. */
public class HandlersTest {

	/**
	 * Looks up the internal service from the running test server on every call.
	 */
	private static IInternalReportService irs() throws Exception {
		return TestServer.service(IInternalReportService.class);
	}

	private static IProjectArea newProjectArea(String name) throws Exception {
		TestServer.url();
		// The random UUID suffix keeps area names unique across tests and runs.
		return ProcessSetup.createProjectArea(name + ' ' + UUID.generate().getUuidValue());
	}

	private static IContent content(String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// Stores the UTF-8 bytes, with their exact length, as plain-text content.
		return TestServer.service(IContentService.class).storeContent("text/plain", "UTF-8", new ByteArrayInputStream(bytes), bytes.length); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String text(IContent content) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TestServer.service(IContentService.class).retrieveContent(content, out);
		// Reads the content back into memory and decodes it as UTF-8, the inverse of content.
		return out.toString(StandardCharsets.UTF_8);
	}

	/** A shared report of the project area saved through the report service. */
	private static IReportDescriptor report(IProjectArea pa, String id) throws Exception {
		IReportDescriptor report = (IReportDescriptor) IReportDescriptor.ITEM_TYPE.createItem();
		report.setId(id);
		report.setName(id);
		report.setDescription(id);
		// Shared in the area and owned by the ADMIN login; the design is only a placeholder and is
		// never rendered in these tests.
		report.setup(pa, pa, AbstractService.login("ADMIN"), true); //$NON-NLS-1$
		report.setDesignContent("rptdesign", content("<report/>")); //$NON-NLS-1$ //$NON-NLS-2$
		irs().quickSaveReportDescriptor(report);
		return report;
	}

	private static IFolderDescriptor folder(IProjectArea pa, String name) throws Exception {
		IFolderDescriptor folder = (IFolderDescriptor) IFolderDescriptor.ITEM_TYPE.createItem();
		folder.setName(name);
		folder.setup(pa, pa, AbstractService.login("ADMIN"), true); //$NON-NLS-1$
		irs().quickSaveFolderDescriptor(folder);
		return folder;
	}

	private static IReportQueryDescriptor query(IReportDescriptor report, IFolderDescriptor folder, String name) throws Exception {
		IReportQueryDescriptor query = (IReportQueryDescriptor) IReportQueryDescriptor.ITEM_TYPE.createItem();
		query.setName(name);
		query.setReport(report);
		query.setFolder(folder);
		irs().quickSaveQueryDescriptor(query, true);
		return query;
	}

	@After
	public void logout() {
		AbstractService.logout();
	}

	// ---- project-area set-up participant

	@Test
	public void startDeploysTheContributedReportsIntoItsProjectArea() throws Exception {
		// The test project area already holds the contributed reports; the sample must be the
		// area's default report.
		IProjectArea pa = TestServer.projectArea();
		String paId = pa.getItemId().getUuidValue();
		IReportDescriptor sample = irs().fetchReportDescriptor(paId, "com.ibm.team.reports.sample"); //$NON-NLS-1$
		assertEquals("Contributors", irs().fetchReportDescriptor(paId, "com.ibm.team.reports.contributors").getName()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(irs().getDefaultReportDescriptor(pa).sameItemId(sample));
		IFolderDescriptor folder = null;
		// Keeps the last folder named Samples, and that folder must hold exactly one query, for
		// the sample report.
		for (IFolderDescriptor f : irs().fetchFolderDescriptors(null, pa, null, null, 0))
			folder = "Samples".equals(f.getName()) ? f : folder; //$NON-NLS-1$
		IReportQueryDescriptor[] queries = irs().fetchQueryDescriptors(null, pa, null, null, folder, 0);
		assertEquals(1, queries.length);
		assertTrue(queries[0].getReport().sameItemId(sample));
		// Rendering the deployed sample shows that its design works end to end.
		TestServer.Answer rendered = TestServer.get(TestServer.REST + "renderedReport?projectAreaUUID=" + paId + "&reportUUID=" //$NON-NLS-1$ //$NON-NLS-2$
				+ sample.getItemId().getUuidValue() + "&parameterName=greeting&parameterValue=Deployed"); //$NON-NLS-1$
		assertTrue(rendered.body, rendered.body.contains("<div>Deployed</div>")); //$NON-NLS-1$

		// a changed design is put back from the bundle
		IReportDescriptor changed = (IReportDescriptor) sample.getWorkingCopy();
		// Stores a different design, then checks that the stored copy really changed before the
		// reset.
		changed.setDesignContent("rptdesign", content("<report>changed</report>")); //$NON-NLS-1$ //$NON-NLS-2$
		irs().saveReportDescriptor(changed);
		IReportDescriptor copy = (IReportDescriptor) irs().fetchReportDescriptor(paId, "com.ibm.team.reports.sample").getWorkingCopy(); //$NON-NLS-1$
		assertEquals("<report>changed</report>", text(copy.getDesignContent())); //$NON-NLS-1$
		// After the reset the descriptor holds no design content, and openReportDesign must answer
		// the bundled file byte for byte.
		irs().resetReportDescriptor(copy);
		IReportDescriptor reset = irs().fetchReportDescriptor(paId, "com.ibm.team.reports.sample"); //$NON-NLS-1$
		assertNull(reset.getDesignContent());
		try (InputStream design = irs().openReportDesign(reset); InputStream bundled = getClass().getResourceAsStream("/reports/sample.rptdesign")) { //$NON-NLS-1$
			assertArrayEquals(bundled.readAllBytes(), design.readAllBytes());
		}
	}

	/**
	 * Five report entries: two complete ones that share a folder and one design file (written with
	 * and without a leading slash), one without file, one without name, and one naming a plugin
	 * that does not exist. The first entry also lists one resource element that has no resource
	 * attribute.
	 */
	private static final String SET_UP = "<followup-action id=\"com.ibm.team.reports.service.setUpProject\"><reports>" //$NON-NLS-1$
			+ "<report name=\"HT Report\" id=\"ht.report\" description=\"Deployed\" file=\"ht/report.rptdesign\" folder=\"HT Folder\" isDefault=\"true\" aptChart=\"true\" noCaching=\"true\">" //$NON-NLS-1$
			+ "<resources><resource resource=\"ht/logo.png\"/><resource/></resources></report>" //$NON-NLS-1$
			+ "<report name=\"HT Second\" id=\"ht.second\" description=\"Same folder\" file=\"/ht/report.rptdesign\" folder=\"HT Folder\"/>" //$NON-NLS-1$
			+ "<report name=\"No File\" id=\"ht.nofile\" description=\"d\"/>" //$NON-NLS-1$
			+ "<report id=\"ht.noname\" description=\"d\" file=\"x.rptdesign\"/>" //$NON-NLS-1$
			+ "<report name=\"Missing\" id=\"ht.missing\" description=\"d\" file=\"missing.rptdesign\" plugin=\"no.such.plugin\"/>" //$NON-NLS-1$
			+ "</reports></followup-action>"; //$NON-NLS-1$

	/** Runs the participant on the project area with the configuration above, as the host does after initialising it. */
	private static OperationReport setUp(IProjectArea pa) throws Exception {
		// Activated first, as the host does, before its run is called.
		ReportsProjectParticipant participant = new ReportsProjectParticipant();
		participant.activateService();
		OperationReport result = new OperationReport();
		// The operation is of the initialize-project-area kind on the given area; its own run does
		// nothing and answers null.
		participant.run(new AdvisableOperation(ProcessSetup.INITIALIZE_PROJECT_AREA, null, pa) {
			@Override
			public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) {
				return null;
			}
		}, ModelParser.parse(SET_UP), result, null);
		return result;
	}

	@Test
	public void participantDeploysTheConfiguredReportsAndReportsBadEntries() throws Exception {
		IProjectArea pa = newProjectArea("HT Setup"); //$NON-NLS-1$
		IContent design = content("<report>ht</report>"); //$NON-NLS-1$
		// Both attachments sit under /ht/, which the file and resource paths of the configuration
		// point to.
		ProcessServerService.addProcessAttachment(pa, "/ht/report.rptdesign", design); //$NON-NLS-1$
		ProcessServerService.addProcessAttachment(pa, "/ht/logo.png", content("png")); //$NON-NLS-1$ //$NON-NLS-2$

		IOperationReport result = setUp(pa);

		StringBuilder infos = new StringBuilder();
		// Writes each info as "severity description" on its own line so that the expected entries
		// can be found as substrings; 4, 2 and 1 are the IStatus values ERROR, WARNING and INFO.
		for (IReportInfo info : result.getInfos())
			infos.append(info.getSeverity()).append(' ').append(info.getDescription()).append('\n');
		// The missing-plugin entry is only a warning about its file, while the missing attributes,
		// including the empty resource element, are errors.
		for (String expected : new String[] { "4 The report configuration lacks the attribute \"file\"", "4 The report configuration lacks the attribute \"name\"", //$NON-NLS-1$ //$NON-NLS-2$
				"4 The report configuration lacks the attribute \"resource\"", "2 Could not read the report file /missing.rptdesign", "1 Deploying the reports" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(infos.toString(), infos.indexOf(expected) >= 0);

		IReportDescriptor[] reports = irs().fetchReportDescriptors(null, pa, null, null, null, 0);
		// Only the two complete entries became reports; the three faulty ones were skipped.
		assertEquals(2, reports.length);
		IReportDescriptor report = reports[0].getId().equals("ht.report") ? reports[0] : reports[1]; //$NON-NLS-1$
		assertEquals("<report>ht</report>", text(report.getDesignContent())); //$NON-NLS-1$
		// The design is copied into new content rather than shared with the attachment, so the
		// content ids differ.
		assertNotEquals(design.getContentId(), report.getDesignContent().getContentId());
		assertEquals("png", text(report.getContents().get("ht/logo.png"))); //$NON-NLS-1$ //$NON-NLS-2$
		// noCaching="true" turns data caching off, and the deployed report is public.
		assertFalse(report.supportsDataCaching());
		assertEquals(IContext.PUBLIC, report.getContextId());

		IFolderDescriptor[] folders = irs().fetchFolderDescriptors(null, pa, null, null, 0);
		assertEquals(1, folders.length);
		assertEquals("HT Folder", folders[0].getName()); //$NON-NLS-1$
		IReportQueryDescriptor[] queries = irs().fetchQueryDescriptors(null, pa, null, null, folders[0], 0);
		assertEquals(2, queries.length);
		// isDefault="true" on the first entry makes it the area's default report.
		assertTrue(irs().getDefaultReportDescriptor(pa).sameItemId(report));

		// setting up again deploys no second report of the same id (today the conflict aborts the set-up)
		try {
			setUp(pa);
		} catch (ReportDescriptorConflictException e) {
			// expected as the code stands
		}
		// Whether or not the second run throws, the area still holds exactly the two reports.
		assertEquals(2, irs().fetchReportDescriptors(null, pa, null, null, null, 0).length);
	}

	// ---- process specification migration

	private static final String SPEC = "<process-specification xmlns=\"http://com.ibm.team.process\"><project-configuration><initialization><server-initialization>" //$NON-NLS-1$
			+ "<operation id=\"com.ibm.team.process.server.initializeProjectArea\"><followup-actions>" //$NON-NLS-1$
			+ "<followup-action id=\"com.ibm.team.reports.service.setUpProject\"><reports>" //$NON-NLS-1$
			+ "<report id=\"build.CodeCoverage\" name=\"a\"/><report id=\"keep\" name=\"b\"/>" //$NON-NLS-1$
			+ "<report id=\"build.MicroStaticAnalysis\" name=\"c\">\n<resources/></report></reports></followup-action>" //$NON-NLS-1$
			+ "<followup-action id=\"other\"><reports><report id=\"build.CodeCoverage\"/></reports></followup-action>" //$NON-NLS-1$
			+ "</followup-actions></operation></server-initialization></initialization></project-configuration></process-specification>"; //$NON-NLS-1$

	@Test
	public void processMigrationRemovesRetiredReportsFromTheSetUpFollowup() throws Exception {
		ReportsProcessMigrationHelper helper = new ReportsProcessMigrationHelper();
		// With the process version set to 9 the helper migrates the specification; the SPEC above
		// lists two build reports inside the set-up followup and one in another followup.
		helper.setExportedVersion("com.ibm.team.process", "9"); //$NON-NLS-1$ //$NON-NLS-2$
		String migrated = helper.migrateSpecification(SPEC, UUID.generate().getUuidValue());
		// Only the two build entries inside the set-up followup are removed, including the nested
		// resources and newline; the same id in the other followup and everything else stays as it
		// was.
		assertEquals(SPEC.replace("<report id=\"build.CodeCoverage\" name=\"a\"/>", "") //$NON-NLS-1$ //$NON-NLS-2$
				.replace("<report id=\"build.MicroStaticAnalysis\" name=\"c\">\n<resources/></report>", ""), migrated); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void processMigrationLeavesOtherVersionsAlone() throws Exception {
		ReportsProcessMigrationHelper helper = new ReportsProcessMigrationHelper();
		// With no version set, or with version 12, the specification comes back unchanged; with 11
		// the helper parses it, so the broken XML throws.
		assertEquals(SPEC, helper.migrateSpecification(SPEC, null));
		helper.setExportedVersion("com.ibm.team.process", "12"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(SPEC, helper.migrateSpecification(SPEC, null));
		helper.setExportedVersion("com.ibm.team.process", "11"); //$NON-NLS-1$ //$NON-NLS-2$
		assertThrows(TeamRepositoryException.class, () -> helper.migrateSpecification("<process-specification>", null)); //$NON-NLS-1$
	}

	// ---- repository migration

	@Test
	public void migrationHandlerImportsFromVersion15AndResetsReportsAfterTheTables() throws Exception {
		IProjectArea pa = newProjectArea("HT Migration"); //$NON-NLS-1$
		IReportDescriptor stored = report(pa, "ht.migrated"); //$NON-NLS-1$
		ReportsMigrationHandler handler = new ReportsMigrationHandler();
		handler.activateService();

		// With no version set, the item is imported; data exported at 1.4 is refused and 1.5 is
		// accepted.
		assertTrue(handler.shouldImportItem("ReportDescriptor", "x")); //$NON-NLS-1$ //$NON-NLS-2$
		handler.setVersionOfExportedData("1.4"); //$NON-NLS-1$
		assertFalse(handler.shouldImportItem("ReportDescriptor", "x")); //$NON-NLS-1$ //$NON-NLS-2$
		handler.setVersionOfExportedData("1.5"); //$NON-NLS-1$
		assertTrue(handler.shouldImportItem("ReportDescriptor", "x")); //$NON-NLS-1$ //$NON-NLS-2$

		// the imported sample report (known to the bundle registry by name) takes the registry's id
		IReportDescriptor imported = (IReportDescriptor) IReportDescriptor.ITEM_TYPE.createItem();
		imported.setName("Sample"); //$NON-NLS-1$
		imported.setup(pa, pa, null, true);
		imported.setContextId(UUID.generate());
		// preSave answers the same object changed in place: it takes the registry's id and the
		// public context.
		assertTrue(imported == handler.preSave(imported, true, null));
		assertEquals("com.ibm.team.reports.sample", imported.getId()); //$NON-NLS-1$
		assertEquals(IContext.PUBLIC, imported.getContextId());

		// a report that no bundle contributes keeps its contents and gets an id from its name
		IReportDescriptor own = (IReportDescriptor) IReportDescriptor.ITEM_TYPE.createItem();
		own.setName("My Own Report"); //$NON-NLS-1$
		IContent design = content("<own/>"); //$NON-NLS-1$
		own.setDesignContent("rptdesign", design); //$NON-NLS-1$
		// No bundle contributes this report, so updateReportContents answers false, the design is
		// kept, and the id is the name with its spaces removed: "My Own Report" gives
		// "MyOwnReport".
		assertFalse(ReportsMigrationHandler.updateReportContents(IReportBundleRegistry.FACTORY.createInstance(), irs(), TestServer.service(IContentService.class), own, false));
		assertEquals(design, own.getDesignContent());
		assertEquals("MyOwnReport", own.getId()); //$NON-NLS-1$

		// After the tables are added, the report stored earlier keeps its item id, so the reset
		// updates it rather than replacing it.
		assertTrue(handler.postAddTables().isOK());
		assertEquals(stored.getItemId(), irs().fetchReportDescriptors(null, pa, null, null, null, 0)[0].getItemId());
	}

	// ---- verifier

	@Test
	public void verifierPassesSoundReportsAndFailsABrokenOne() throws Exception {
		IProjectArea pa = newProjectArea("HT Verify"); //$NON-NLS-1$
		IReportDescriptor report = report(pa, "ht.sound"); //$NON-NLS-1$
		query(report, folder(pa, "HT Sound"), "HT Sound Query"); //$NON-NLS-1$ //$NON-NLS-2$
		ReportVerifier verifier = new ReportVerifier();
		verifier.activateService();
		// Only sound items are stored in the new area, so verify answers OK and run throws
		// nothing.
		assertEquals(IStatus.OK, verifier.verify(1).getSeverity());
		verifier.run();

		// A report with a name but no id and no design, saved straight into the item store without
		// going through the report service.
		Item broken = (Item) IReportDescriptor.ITEM_TYPE.createItem();
		((IReportDescriptor) broken).setName("HT Broken"); //$NON-NLS-1$
		((IReportDescriptor) broken).setup(pa, pa, null, true);
		broken = ItemStore.INSTANCE.save(broken);
		try {
			IStatus status = verifier.verify(1);
			// The broken report gives an ERROR status, and run throws a TeamRepositoryException
			// whose message has the same prefix.
			assertEquals(IStatus.ERROR, status.getSeverity());
			assertTrue(status.getMessage(), status.getMessage().startsWith("CRRTC8005E")); //$NON-NLS-1$
			TeamRepositoryException thrown = assertThrows(TeamRepositoryException.class, verifier::run);
			assertTrue(thrown.getMessage().startsWith("CRRTC8005E")); //$NON-NLS-1$
		} finally {
			// Removes the broken item even when an assertion fails, so later verifier runs see
			// only sound items.
			ItemStore.INSTANCE.delete(broken.getItemId());
		}
	}

	// ---- project move

	@Test
	public void projectMoveListsTheReportsFoldersAndQueriesOfTheMovedAreas() throws Exception {
		IProjectArea pa = newProjectArea("HT Move"); //$NON-NLS-1$
		IReportDescriptor report = report(pa, "ht.move"); //$NON-NLS-1$
		IFolderDescriptor folder = folder(pa, "HT Move Folder"); //$NON-NLS-1$
		IReportQueryDescriptor query = query(report, folder, "HT Move Query"); //$NON-NLS-1$
		report(newProjectArea("HT Stay"), "ht.stay"); //$NON-NLS-1$ //$NON-NLS-2$
		ReportsProjectMoveSourceHandler handler = new ReportsProjectMoveSourceHandler();
		handler.activateService();
		// Only this area is moved; the report of the other area made above must appear in neither
		// listing.
		List<IItemHandle> moved = Collections.singletonList(pa);
		Set<UUID> expected = new HashSet<>(Arrays.asList(report.getItemId(), folder.getItemId(), query.getItemId()));

		Set<UUID> copied = new HashSet<>();
		RepositoryIterator<ItemHandleDTO> toCopy = handler.getItemsToCopy(moved);
		while (toCopy.hasNext()) {
			ItemHandleDTO dto = toCopy.next();
			// Each entry to copy must be complete, and together they must be exactly the area's
			// report, folder and query.
			assertTrue(dto.isComplete());
			copied.add(dto.getItemHandle().getItemId());
		}
		// Calling next past the end answers null instead of throwing.
		assertNull(toCopy.next());
		assertEquals(expected, copied);

		Set<UUID> deleted = new HashSet<>();
		RepositoryIterator<IItemHandle> toDelete = handler.getItemsToDelete(moved);
		while (toDelete.hasNext())
			deleted.add(toDelete.next().getItemId());
		assertEquals(expected, deleted);

		// An area with no reports, folders or queries gives an empty copy listing.
		assertFalse(handler.getItemsToCopy(Collections.singletonList(newProjectArea("HT Empty"))).hasNext()); //$NON-NLS-1$
	}

	// ---- URL rewriter

	private static final IJPIMappingService MAPPING = new IJPIMappingService() {
		@Override
		public String urlToJpi(String url) {
			// Swaps the server prefix for the mapped prefix by plain string replacement, and
			// jpiToUrl swaps it back.
			return url.replace("https://server:9443/ccm/", "http://jpi/"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public String jpiToUrl(String jpi) {
			return jpi.replace("http://jpi/", "https://server:9443/ccm/"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	};

	@Test
	public void urlRewriterMapsServerUrlsInParameterValuesOnSaveAndBackOnFetch() throws Exception {
		ReportQueryDescriptor query = (ReportQueryDescriptor) IReportQueryDescriptor.ITEM_TYPE.createItem();
		// A comma list that holds a plain URL, a quoted URL, a number and a trailing empty entry.
		query.getParameters().put("urls", "https://server:9443/ccm/a,'https://server:9443/ccm/b',42,"); //$NON-NLS-1$ //$NON-NLS-2$
		query.getParameters().put("other", "http://elsewhere/x,,y"); //$NON-NLS-1$ //$NON-NLS-2$
		query.getParameters().put("plain", "a,b,"); //$NON-NLS-1$ //$NON-NLS-2$
		ReportQueryDescriptorURLRewriter rewriter = new ReportQueryDescriptorURLRewriter();

		rewriter.rewriteItemOnSave(MAPPING, query);
		// Both URLs are mapped and the trailing comma is dropped, while values with nothing to
		// map, such as "other" and "plain", keep every comma, empty entries included.
		assertEquals("http://jpi/a,'http://jpi/b',42", query.getParameters().get("urls")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("http://elsewhere/x,,y", query.getParameters().get("other")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("a,b,", query.getParameters().get("plain")); //$NON-NLS-1$ //$NON-NLS-2$

		rewriter.rewriteItemOnFetch(MAPPING, query);
		// The fetch maps the URLs back, but the trailing comma dropped on save does not return.
		assertEquals("https://server:9443/ccm/a,'https://server:9443/ccm/b',42", query.getParameters().get("urls")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ---- variables

	@Test
	public void variablesResolveThroughTheContributedResolver() throws Exception {
		IProjectArea pa = newProjectArea("HT Variables"); //$NON-NLS-1$
		ITeamArea root = ProcessSetup.createTeamArea(pa, "Root"); //$NON-NLS-1$
		// Dev is nested under Root, the user is a member of Dev and of the area, and the
		// development line's current iteration is Sprint 3.
		ITeamArea dev = ProcessSetup.createTeamArea(pa, root, "Dev"); //$NON-NLS-1$
		String user = "ht.carol." + pa.getItemId().getUuidValue(); //$NON-NLS-1$
		ProcessSetup.addMember(dev, AbstractService.login(user));
		ProcessSetup.addMember(pa, AbstractService.login(user));
		ProcessSetup.createDevelopmentLine(pa, "Main", "Release 1", "Sprint 3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A handle made from the area's id alone, not the fetched area.
		IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(pa.getItemId(), null);
		IInternalReportService irs = irs();
		// The same variable answers the area's name or its UUID depending on the flags passed, as
		// these two assertions show.
		assertArrayEquals(new String[] { pa.getName() }, irs.resolveVariable(handle, 0x80, "{Current Project Area}")); //$NON-NLS-1$
		assertArrayEquals(new String[] { pa.getItemId().getUuidValue() }, irs.resolveVariable(handle, 0x4000, "{Current Project Area}")); //$NON-NLS-1$
		assertArrayEquals(new String[] { "_0000000000000000000000" }, irs.resolveVariable(handle, 0, "{Null UUID}")); //$NON-NLS-1$ //$NON-NLS-2$
		assertArrayEquals(new String[] { user }, irs.resolveVariable(handle, 0x400, "{Current Contributor}")); //$NON-NLS-1$
		// My Team Areas answers Dev's path followed by "{Null}", and in UUID form Dev's UUID
		// followed by the value that {Null UUID} gives.
		assertArrayEquals(new String[] { "/Root/Dev", "{Null}" }, irs.resolveVariable(handle, 0x140, "{My Team Areas}")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertArrayEquals(new String[] { dev.getItemId().getUuidValue(), "_0000000000000000000000" }, irs.resolveVariable(handle, 0x8000, "{My Team Areas}")); //$NON-NLS-1$ //$NON-NLS-2$
		assertArrayEquals(new String[] { "Sprint 3" }, irs.resolveVariable(handle, 0x800, "{Current Iteration}")); //$NON-NLS-1$ //$NON-NLS-2$

		// The contributed resolver service, activated as the host does; with these flags it
		// answers a list holding Dev's name alone.
		ReportsVariableResolverService resolver = new ReportsVariableResolverService();
		resolver.activateService();
		assertEquals(Collections.singletonList("Dev"), resolver.resolveVariable(pa, 0x200000, "{My Team Areas}")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void unknownVariablesFlagsAndTheNullProjectAreaResolveToNull() throws Exception {
		IProjectArea pa = TestServer.projectArea();
		IInternalReportService irs = irs();
		// An unknown variable, an unsupported flag and the handle built from the fixed id all
		// answer null, while a null handle is refused with IllegalArgumentException.
		assertNull(irs.resolveVariable(pa, 0x80, "{No Such Variable}")); //$NON-NLS-1$
		assertNull(irs.resolveVariable(pa, 0x1, "{Current Project Area}")); //$NON-NLS-1$
		assertNull(irs.resolveVariable((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf("_0000000000000000000000"), null), 0x80, //$NON-NLS-1$
				"{Current Project Area}")); //$NON-NLS-1$
		assertThrows(IllegalArgumentException.class, () -> irs.resolveVariable(null, 0x80, "{Current Project Area}")); //$NON-NLS-1$
	}

	// ---- report jobs

	@Test
	public void reportJobsAreListedCancelledAndFinished() throws Exception {
		IProjectArea pa = newProjectArea("HT Jobs"); //$NON-NLS-1$
		IReportDescriptor report = report(pa, "ht.job"); //$NON-NLS-1$
		IInternalReportService irs = irs();
		// Two jobs on one report started for two users; listing by user answers only that user's
		// job, and a null user lists both.
		ReportJob mine = irs.startReportJob(report, "render", "ht.alice"); //$NON-NLS-1$ //$NON-NLS-2$
		ReportJob other = irs.startReportJob(report, "render", "ht.bob"); //$NON-NLS-1$ //$NON-NLS-2$
		String paId = pa.getItemId().getUuidValue();
		assertEquals(Arrays.asList(mine), Arrays.asList(irs.getRunningReportJobs(paId, "ht.alice"))); //$NON-NLS-1$
		assertEquals(2, irs.getRunningReportJobs(paId, null).length);

		AbstractService.login("ht.alice"); //$NON-NLS-1$
		// The first cancel answers true and a second one answers false, since the job is already
		// cancelled.
		assertTrue(irs.cancelReportRendering(mine.getId().getUuidValue()));
		assertFalse(irs.cancelReportRendering(mine.getId().getUuidValue()));
		// A user may not cancel another user's job; the refusal leaves that job running, while
		// ADMIN may cancel it.
		TeamRepositoryException refused = assertThrows(TeamRepositoryException.class, () -> irs.cancelReportRendering(other.getId().getUuidValue()));
		assertEquals("User ht.alice may not cancel the report job of another user.", refused.getMessage()); //$NON-NLS-1$
		assertFalse(other.isCancelled());
		AbstractService.login("ADMIN"); //$NON-NLS-1$
		assertTrue(irs.cancelReportRendering(other.getId().getUuidValue()));
		TeamRepositoryException cancelled = assertThrows(TeamRepositoryException.class, other::assertNotCancelled);
		assertEquals("The report job \"render\" was cancelled.", cancelled.getMessage()); //$NON-NLS-1$

		// Finished jobs leave the running list, and cancelling a finished job answers false.
		irs.finishReportJob(mine);
		irs.finishReportJob(other);
		assertEquals(0, irs.getRunningReportJobs(paId, null).length);
		assertFalse(irs.cancelReportRendering(mine.getId().getUuidValue()));
	}

	/** Waits for the start's scheduler (task.delay of the tests: one second) to make the condition true. */
	private static void awaitScheduledTasks(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds in all, and returns silently on
		// timeout so that the caller's asserts report the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	@Test
	public void scheduledCleanupCancelsJobsRunningLongerThanTheMaximum() throws Exception {
		IProjectArea pa = newProjectArea("HT Cleanup"); //$NON-NLS-1$
		IReportDescriptor report = report(pa, "ht.cleanup"); //$NON-NLS-1$
		ReportJob old = irs().startReportJob(report, "slow", "ht.dave"); //$NON-NLS-1$ //$NON-NLS-2$
		// Moves the start back by 7,201,000 ms, one second past the limit; the fresh job keeps its
		// real start time and must not be cancelled.
		old.getStartTime().setTime(System.currentTimeMillis() - 7201000L); // the default maximum is 7200 seconds
		ReportJob fresh = irs().startReportJob(report, "quick", "ht.dave"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			awaitScheduledTasks(old::isCancelled);
			assertTrue(old.isCancelled());
			assertFalse(fresh.isCancelled());
			TeamRepositoryException cancelled = assertThrows(TeamRepositoryException.class, old::assertNotCancelled);
			assertEquals("The report job \"slow\" was cancelled. Cause: The report job ran longer than the maximum running time.", cancelled.getMessage()); //$NON-NLS-1$
		} finally {
			// Both jobs are finished even when an assertion fails, so none stays listed as
			// running.
			irs().finishReportJob(old);
			irs().finishReportJob(fresh);
		}
	}

	// ---- temp folder and storage cleanup

	@Test
	public void scheduledServiceTaskDeletesOldTempFilesAndStorage() throws Exception {
		// A subfolder holding a three-day-old file, plus a fresh file directly in the temp folder;
		// the cleanup must remove the old file and its emptied folder and keep the fresh file and
		// the temp folder itself.
		File temp = new File(irs().getTempFolder());
		File folder = new File(temp, "ht-" + UUID.generate().getUuidValue()); //$NON-NLS-1$
		File old = new File(folder, "old.html"); //$NON-NLS-1$
		File fresh = new File(temp, "ht-fresh-" + UUID.generate().getUuidValue()); //$NON-NLS-1$
		assertTrue(folder.mkdirs() && old.createNewFile() && fresh.createNewFile());
		// 3 × 86,400,000 ms, that is three days.
		long threeDaysAgo = System.currentTimeMillis() - 3 * 86400000L;
		assertTrue(old.setLastModified(threeDaysAgo));
		IInternalReportStorageService storage = TestServer.service(IInternalReportStorageService.class);
		String type = "ht.type." + UUID.generate().getUuidValue(); //$NON-NLS-1$
		storage.putContent(type, "old", null, new ByteArrayInputStream(new byte[] { 1 })); //$NON-NLS-1$
		storage.putContent(type, "fresh", null, new ByteArrayInputStream(new byte[] { 2 })); //$NON-NLS-1$
		// The storage node is found in the item store by key and type, and only the "old" one has
		// its modified date moved back.
		for (Item node : ItemStore.INSTANCE.all(IStorageNode.ITEM_TYPE)) {
			if ("old".equals(((IStorageNode) node).getKey()) && type.equals(node.get("type"))) //$NON-NLS-1$
				node.setModified(new Date(threeDaysAgo)); // the stored state: as if saved three days ago
		}

		awaitScheduledTasks(() -> !old.exists());

		assertFalse(old.exists());
		assertFalse(folder.exists());
		assertTrue(fresh.exists() && temp.exists());
		// Only the fresh storage entry remains under the test's own type.
		assertArrayEquals(new String[] { "fresh" }, storage.fetchKeys(type)); //$NON-NLS-1$
		// Removes the fresh file so that test files do not pile up in the temp folder.
		fresh.delete();
	}
}
