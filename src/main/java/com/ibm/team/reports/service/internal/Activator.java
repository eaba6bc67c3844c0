package com.ibm.team.reports.service.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator of the reports service bundle; keeps the bundle context while the bundle runs.
 */
public class Activator implements BundleActivator {

	private static BundleContext context;

	/** The context the bundle was started with, null when no framework started it. */
	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		context = null;
	}
}
