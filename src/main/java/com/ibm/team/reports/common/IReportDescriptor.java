package com.ibm.team.reports.common;

import java.util.List;
import java.util.Map;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.internal.ReportsPackageImpl;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemType;

/**
 * A report: its design and resources (the contents map, keyed by bundle path; the design entry is
 * keyed "com.ibm.team.reports.design" plus "." and the engine's file extension).
 */
public interface IReportDescriptor extends IReportDescriptorHandle, ISharableDescriptor {

	IItemType ITEM_TYPE = ReportsPackageImpl.REPORT_DESCRIPTOR_TYPE;

	String getId();

	void setId(String id);

	/** The mutable contents map; values may be null (resources kept in the contributing bundle). */
	Map<String, IContent> getContents();

	/** The content of the design entry, null when there is none or it lives in a bundle. */
	IContent getDesignContent();

	/** Replaces the design entry by the one for the given engine file extension. */
	void setDesignContent(String fileExtension, IContent content);

	boolean supportsDataCaching();

	void setDataCachingSupport(boolean dataCachingSupport);

	/** True for a micro report: one whose id starts with "micro", ignoring case. */
	boolean isMicro();

	IProjectAreaHandle getParentProjectArea();

	List<String> getExtensionKeys();
}
