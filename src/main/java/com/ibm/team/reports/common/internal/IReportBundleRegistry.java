package com.ibm.team.reports.common.internal;

import java.util.Map;

/**
 * The reports that bundles contribute through the extension point
 * "com.ibm.team.reports.service.reportBundles" (elements &lt;report id="..." name="..." path="..."/&gt;).
 */
public interface IReportBundleRegistry {

	Factory FACTORY = new Factory();

	/** One contributed report. */
	public static class ReportInfo {
		/** Symbolic name of the contributing bundle. */
		public String bundle;
		public String id;
		public String name;
		/** Path of the report design inside the bundle, starting with "/". */
		public String path;
	}

	public static class Factory {
		public IReportBundleRegistry createInstance() {
			return new ReportBundleRegistry();
		}
	}

	/** The contributed reports by id (String to ReportInfo). */
	Map<String, ReportInfo> getIdToInfoMap();

	/** The contributed reports by name (String to ReportInfo). */
	Map<String, ReportInfo> getNameToInfoMap();

	void dispose();
}
