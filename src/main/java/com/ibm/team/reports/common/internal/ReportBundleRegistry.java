/*
 * Builds two lookup maps of contributed reports, one by id and one by name, on the first getter
 * call and caches them until dispose. Both getters are synchronized and call read, which does
 * nothing once the id map is set. dispose nulls both maps, so the next getter reads the registry
 * again.
 */
package com.ibm.team.reports.common.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the contributed reports from the platform's extension registry on first use. Before the
 * platform runs there is no registry: the maps are then empty and reading is tried again later.
 */
class ReportBundleRegistry implements IReportBundleRegistry {

	private static final String EXTENSION_POINT = "com.ibm.team.reports.service.reportBundles"; //$NON-NLS-1$

	private Map<String, ReportInfo> idToInfo;
	private Map<String, ReportInfo> nameToInfo;

	/**
	 * Both maps are filled in locals and assigned to the fields only at the end, so an exception
	 * during the walk leaves the fields null and the next call starts over.
	 */
	private void read() {
		if (idToInfo != null)
			return;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null)
			return;
		Map<String, ReportInfo> ids = new HashMap<String, ReportInfo>();
		Map<String, ReportInfo> names = new HashMap<String, ReportInfo>();
		// BIRT's registry does not answer getConfigurationElementsFor: walk the extensions
		IExtensionPoint point = registry.getExtensionPoint(EXTENSION_POINT);
		IExtension[] extensions = point == null ? null : point.getExtensions();
		for (int i = 0; extensions != null && i < extensions.length; i++) {
			for (IConfigurationElement element : extensions[i].getConfigurationElements()) {
				if (!"report".equals(element.getName())) //$NON-NLS-1$
					continue;
				ReportInfo info = new ReportInfo();
				info.bundle = element.getContributor().getName();
				info.id = element.getAttribute("id"); //$NON-NLS-1$
				info.name = element.getAttribute("name"); //$NON-NLS-1$
				String path = element.getAttribute("path"); //$NON-NLS-1$
				// Example: path "reports/a.rptdesign" becomes "/reports/a.rptdesign"; a path that
				// already starts with "/" is kept, and a null path stays null.
				info.path = path == null || path.startsWith("/") ? path : '/' + path; //$NON-NLS-1$
				// An element without an id can still be found by name, and the other way round.
				// When ids or names are duplicated, the later element replaces the earlier one.
				if (info.id != null)
					ids.put(info.id, info);
				if (info.name != null)
					names.put(info.name, info);
			}
		}
		idToInfo = ids;
		nameToInfo = names;
	}

	@Override
	public synchronized Map<String, ReportInfo> getIdToInfoMap() {
		read();
		return idToInfo != null ? idToInfo : Collections.<String, ReportInfo> emptyMap();
	}

	@Override
	public synchronized Map<String, ReportInfo> getNameToInfoMap() {
		read();
		return nameToInfo != null ? nameToInfo : Collections.<String, ReportInfo> emptyMap();
	}

	@Override
	public synchronized void dispose() {
		idToInfo = null;
		nameToInfo = null;
	}
}
