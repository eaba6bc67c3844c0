package com.ibm.team.reports.common.internal;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The EMF package of the report items (namespace "com.ibm.team.reports").
 */
public interface ReportsPackage extends EPackage {

	ReportsPackage eINSTANCE = ReportsPackageImpl.INSTANCE;

	/** The feature holding the contents map of a report descriptor. */
	EStructuralFeature getReportDescriptor_Contents();
}
