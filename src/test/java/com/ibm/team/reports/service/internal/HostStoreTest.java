/*
 * Saves a folder, a report with a stored design and a query that links the two through the
 * internal report service, then checks that the service's fetch methods find each item again in
 * the test server's project area. The folder and report are saved first because the query refers
 * to both. Every item is named with one per-run string, so the checks count only this run's items
 * even when the store already holds others.
 */
package com.ibm.team.reports.service.internal;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;

public class HostStoreTest {

	@Test
	public void savedFolderReportAndQueryAreFoundByTheServiceQueries() throws Exception {
		IInternalReportService service = TestServer.service(IInternalReportService.class);
		IProjectArea projectArea = TestServer.projectArea();
		// System.nanoTime makes the name differ between runs, so each count-of-one filter below
		// matches only the items made here.
		String name = "Store " + System.nanoTime(); //$NON-NLS-1$

		IFolderDescriptor folder = (IFolderDescriptor) IFolderDescriptor.ITEM_TYPE.createItem();
		folder.setName(name);
		folder.setup(projectArea, projectArea, AbstractService.login("ADMIN"), true); //$NON-NLS-1$
		service.saveFolderDescriptor(folder);

		IReportDescriptor report = (IReportDescriptor) IReportDescriptor.ITEM_TYPE.createItem();
		report.setId(name);
		report.setName(name);
		report.setup(projectArea, projectArea, AbstractService.login("ADMIN"), true); //$NON-NLS-1$
		// The design is read from the classpath and stored as repository content first, because
		// the report takes an IContent rather than raw bytes; the byte count is passed as the
		// content's size.
		try (InputStream design = getClass().getResourceAsStream("/reports/sample.rptdesign")) { //$NON-NLS-1$
			byte[] bytes = design.readAllBytes();
			IContent content = TestServer.service(IContentService.class).storeContent("text/xml", "UTF-8", new java.io.ByteArrayInputStream(bytes), bytes.length); //$NON-NLS-1$ //$NON-NLS-2$
			report.setDesignContent("rptdesign", content); //$NON-NLS-1$
		}
		service.saveReportDescriptor(report);

		IReportQueryDescriptor query = (IReportQueryDescriptor) IReportQueryDescriptor.ITEM_TYPE.createItem();
		query.setName(name);
		query.setReport(report);
		query.setFolder(folder);
		// Saved last, once the folder and report it points to exist in the store.
		service.saveQueryDescriptor(query, true);

		// The fetch can return other folders of the project area, so the check counts matches by
		// name instead of using the array length.
		IFolderDescriptor[] folders = service.fetchFolderDescriptors(null, projectArea, null, null, 1);
		assertEquals(1, java.util.Arrays.stream(folders).filter(f -> f.getName().equals(name)).count());
		IReportDescriptor[] reports = service.fetchReportDescriptors(null, projectArea, null, null, null, 1);
		assertEquals(1, java.util.Arrays.stream(reports).filter(r -> r.getId().equals(name)).count());
		// Here the fetch is narrowed to this run's folder handle, so exactly one query is expected
		// in all, and its report is matched by item id.
		IReportQueryDescriptor[] queries = service.fetchQueryDescriptors(null, projectArea, null, null, (IFolderDescriptorHandle) folder.getItemHandle(), 0);
		assertEquals(1, queries.length);
		assertEquals(name, queries[0].getName());
		assertEquals(report.getItemId(), queries[0].getReport().getItemId());
	}
}
