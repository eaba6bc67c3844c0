/*
 * Creates a ReportEngine directly, without the test server, and runs an inline BIRT design with
 * one string parameter through a run-and-render task to HTML. It then checks that the parameter
 * value reaches the output.
 */
package com.ibm.team.reports.service.internal;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.junit.Test;

public class ReportEngineTest {

	/**
	 * The design declares the string parameter who and one data item whose bound column evaluates
	 * "Hi " + params["who"].value, so who=Ada renders "Hi Ada".
	 */
	static final String DESIGN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" //$NON-NLS-1$
			+ "<report xmlns=\"http://www.eclipse.org/birt/2005/design\" version=\"3.2.23\"><parameters>" //$NON-NLS-1$
			+ "<scalar-parameter name=\"who\"><property name=\"dataType\">string</property></scalar-parameter>" //$NON-NLS-1$
			+ "</parameters><body><data name=\"d\"><list-property name=\"boundDataColumns\"><structure>" //$NON-NLS-1$
			+ "<property name=\"name\">who</property><expression name=\"expression\">\"Hi \" + params[\"who\"].value</expression>" //$NON-NLS-1$
			+ "</structure></list-property><property name=\"resultSetColumn\">who</property></data></body></report>"; //$NON-NLS-1$

	@Test
	public void rendersDesignWithParameterToHtml() throws Exception {
		ReportEngine engine = new ReportEngine();
		IReportRunnable design = engine.openReportDesign(new ByteArrayInputStream(DESIGN.getBytes(StandardCharsets.UTF_8)));
		// English is passed as the only locale, wrapped in an Enumeration as the engine method
		// expects.
		IRunAndRenderTask task = engine.createRunAndRenderTask(design, Collections.enumeration(Collections.singletonList(Locale.ENGLISH)));
		task.setParameterValue("who", "Ada"); //$NON-NLS-1$ //$NON-NLS-2$
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HTMLRenderOption option = new HTMLRenderOption();
		option.setOutputFormat("html"); //$NON-NLS-1$
		option.setOutputStream(out);
		// The render option, with its target stream, has to be set before run, because run is the
		// step that writes the HTML.
		task.setRenderOption(option);
		task.run();
		// The task is closed after the run and before the check, once the output is complete.
		task.close();
		assertTrue(out.toString("UTF-8").contains("Hi Ada")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
