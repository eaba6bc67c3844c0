/*
 * Checks over plain HTTP, with no user, that the started server answers the reports REST service:
 * the root folders include both system folders, canSeeReports answers false, and a report asked
 * for in an unknown project area gets an error status.
 */
package com.ibm.team.reports.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.reports.service.internal.TestServer.Answer;

public class StartTest {

	@Test
	public void servesTheReportsRestServiceOnLocalhost() throws Exception {
		Answer folders = TestServer.get(TestServer.REST + "systemRootFolderDescriptors"); //$NON-NLS-1$
		assertEquals(200, folders.status);
		assertTrue(folders.body, folders.body.contains("\"My Reports\"") && folders.body.contains("\"Shared Reports\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("false", TestServer.get(TestServer.REST + "canSeeReports").body); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void unknownProjectAreaAnswersAnError() throws Exception {
		Answer answer = TestServer.get(TestServer.REST + "reportDescriptor?projectAreaUUID=_AAAAAAAAAAAAAAAAAAAAAA&reportUUID=_BBBBBBBBBBBBBBBBBBBBBB"); //$NON-NLS-1$
		// Any status from 400 up passes; the body is shown if it does not.
		assertTrue(answer.body, answer.status >= 400);
	}
}
