/*
 * Implements the report item over the REPORT class. setDesignContent leaves exactly one key with
 * the design prefix in the contents map, and getDesignContent returns the value of the first such
 * key it meets.
 */
package com.ibm.team.reports.common.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.repository.common.IContent;

public class ReportDescriptor extends SharableDescriptor implements IReportDescriptor {

	private static final String DESIGN = "com.ibm.team.reports.design"; //$NON-NLS-1$

	public ReportDescriptor() {
		super(ReportsPackageImpl.REPORT);
		// a full report always carries its contents map (possibly empty)
		set("contents", new HashMap<String, IContent>()); //$NON-NLS-1$
	}

	@Override
	public String getId() {
		return (String) get("id"); //$NON-NLS-1$
	}

	@Override
	public void setId(String id) {
		set("id", id); //$NON-NLS-1$
	}

	@Override
	public Map<String, IContent> getContents() {
		return getMap("contents"); //$NON-NLS-1$
	}

	@Override
	public IContent getDesignContent() {
		// Any key that starts with the prefix matches, with or without an extension. A matching
		// key whose value is null also yields null.
		for (Map.Entry<String, IContent> entry : getContents().entrySet()) {
			if (entry.getKey().startsWith(DESIGN))
				return entry.getValue();
		}
		return null;
	}

	@Override
	public void setDesignContent(String fileExtension, IContent content) {
		Map<String, IContent> contents = getContents();
		// Example: with "com.ibm.team.reports.design.rptdesign" present, setDesignContent("xml",
		// c) removes that entry and stores c under "com.ibm.team.reports.design.xml". Removing
		// through keySet removes the whole entry from the map.
		contents.keySet().removeIf(key -> key.startsWith(DESIGN));
		contents.put(fileExtension == null ? DESIGN : DESIGN + '.' + fileExtension, content);
	}

	@Override
	public boolean supportsDataCaching() {
		return Boolean.TRUE.equals(get("dataCachingSupport")); //$NON-NLS-1$
	}

	@Override
	public void setDataCachingSupport(boolean dataCachingSupport) {
		set("dataCachingSupport", dataCachingSupport); //$NON-NLS-1$
	}

	@Override
	public boolean isMicro() {
		// Example: id "MicroTrend" lowers to "microtrend" and counts as micro; a null id is never
		// micro.
		return getId() != null && getId().toLowerCase().startsWith("micro"); //$NON-NLS-1$
	}

	@Override
	public IProjectAreaHandle getParentProjectArea() {
		return (IProjectAreaHandle) get("parentProjectArea"); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getExtensionKeys() {
		return (List<String>) get("extensionKeys"); //$NON-NLS-1$
	}
}
