/*
 * Builds the EMF package of the data transfer objects during class initialization and hands out
 * new instances of them. The static fields create the package and ten classes. The static block
 * adds their features and then registers a constructor for every class except BASE_PARAMETER. The
 * create methods simply instantiate. CustomParamsDTO, for one, passes CUSTOM_PARAMS to its
 * constructor, so creating it first initializes this class.
 */
package com.ibm.team.reports.common.internal.dto;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.reports.common.dto.IReportEngineDescriptor;
import com.ibm.team.reports.common.dto.IReportParameter;
import com.ibm.team.reports.common.dto.IReportParameterGroup;
import com.ibm.team.reports.common.dto.IReportParameterGroupValues;
import com.ibm.team.reports.common.dto.IReportParameterValues;
import com.ibm.team.repository.common.model.ItemModel;

/**
 * Creates the data transfer objects of the reports service; also builds their EMF classes
 * (package "com.ibm.team.reports.dto").
 */
public final class DtoFactory {

	/**
	 * eINSTANCE comes before PACKAGE; this works because the constructor touches no static field.
	 */
	public static final DtoFactory eINSTANCE = new DtoFactory();

	private static final EPackage PACKAGE = ItemModel.createPackage("dto", "com.ibm.team.reports.dto"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final EClassifier STRING = EcorePackage.Literals.ESTRING;
	private static final EClassifier BOOLEAN = EcorePackage.Literals.EBOOLEAN;

	static final EClass ENGINE = ItemModel.createClass(PACKAGE, "ReportEngineDescriptorDTO", false); //$NON-NLS-1$
	/**
	 * BASE_PARAMETER is the only class created with true and gets no constructor below. PARAMETER
	 * and PARAMETER_GROUP take it as their supertype and so inherit name and label.
	 */
	static final EClass BASE_PARAMETER = ItemModel.createClass(PACKAGE, "ReportBaseParameterDTO", true); //$NON-NLS-1$
	static final EClass PARAMETER = ItemModel.createClass(PACKAGE, "ReportParameterDTO", false, BASE_PARAMETER); //$NON-NLS-1$
	static final EClass PARAMETER_GROUP = ItemModel.createClass(PACKAGE, "ReportParameterGroupDTO", false, BASE_PARAMETER); //$NON-NLS-1$
	static final EClass PARAMETER_VALUES = ItemModel.createClass(PACKAGE, "ReportParameterValuesDTO", false); //$NON-NLS-1$
	static final EClass GROUP_VALUES = ItemModel.createClass(PACKAGE, "ReportParameterGroupValuesDTO", false); //$NON-NLS-1$
	/**
	 * CUSTOM_PARAMS gets no features, so a CustomParamsDTO carries no data.
	 */
	static final EClass CUSTOM_PARAMS = ItemModel.createClass(PACKAGE, "CustomParamsDTO", false); //$NON-NLS-1$
	static final EClass FOLDER = ItemModel.createClass(PACKAGE, "FolderDescriptorDTO", false); //$NON-NLS-1$
	static final EClass REPORT = ItemModel.createClass(PACKAGE, "ReportDescriptorDTO", false); //$NON-NLS-1$
	static final EClass QUERY = ItemModel.createClass(PACKAGE, "ReportQueryDescriptorDTO", false); //$NON-NLS-1$

	static {
		attributes(ENGINE, STRING, "name", "fileExtension"); //$NON-NLS-1$ //$NON-NLS-2$
		// Declared once on the base, these apply to parameters and groups alike.
		attributes(BASE_PARAMETER, STRING, "name", "label"); //$NON-NLS-1$ //$NON-NLS-2$
		attributes(PARAMETER, EcorePackage.Literals.EINT, "type"); //$NON-NLS-1$
		attributes(PARAMETER, STRING, "defaultValue"); //$NON-NLS-1$
		attributes(PARAMETER, BOOLEAN, "required", "hasValueList"); //$NON-NLS-1$ //$NON-NLS-2$
		ItemModel.reference(PARAMETER_GROUP, "parameters", PARAMETER, true, true); //$NON-NLS-1$
		attributes(PARAMETER_VALUES, STRING, "parameterName"); //$NON-NLS-1$
		attributes(PARAMETER_VALUES, EcorePackage.Literals.EINT, "flags"); //$NON-NLS-1$
		ItemModel.attribute(PARAMETER_VALUES, "values", STRING, true); //$NON-NLS-1$
		ItemModel.attribute(PARAMETER_VALUES, "labels", STRING, true); //$NON-NLS-1$
		// children points back at PARAMETER_VALUES, so the values of dependent parameters form a
		// tree of any depth.
		ItemModel.reference(PARAMETER_VALUES, "children", PARAMETER_VALUES, true, true); //$NON-NLS-1$
		attributes(GROUP_VALUES, STRING, "groupName"); //$NON-NLS-1$
		ItemModel.reference(GROUP_VALUES, "parameters", PARAMETER_VALUES, true, true); //$NON-NLS-1$
		// Unlike the repository items, these DTOs hold ids such as folderUUID and parentUUID as
		// plain strings.
		attributes(FOLDER, STRING, "folderUUID", "name", "description", "processAreaUUID", "parentUUID"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		attributes(FOLDER, BOOLEAN, "shared", "system"); //$NON-NLS-1$ //$NON-NLS-2$
		attributes(REPORT, STRING, "reportUUID", "reportId", "name", "description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		attributes(REPORT, BOOLEAN, "shared"); //$NON-NLS-1$
		ItemModel.reference(REPORT, "engine", ENGINE, false, true); //$NON-NLS-1$
		attributes(QUERY, STRING, "queryUUID", "name", "description", "reportUUID", "folderUUID"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// A query DTO carries its parameters as two string lists, names and values, instead of the
		// descriptor's map.
		ItemModel.attribute(QUERY, "parameterNames", STRING, true); //$NON-NLS-1$
		ItemModel.attribute(QUERY, "parameterValues", STRING, true); //$NON-NLS-1$
		ItemModel.reference(QUERY, "engine", ENGINE, false, true); //$NON-NLS-1$

		// Registration comes after all features exist; each class is mapped to the constructor of
		// its DTO class.
		ItemModel.register(ENGINE, ReportEngineDescriptorDTO::new);
		ItemModel.register(PARAMETER, ReportParameterDTO::new);
		ItemModel.register(PARAMETER_GROUP, ReportParameterGroupDTO::new);
		ItemModel.register(PARAMETER_VALUES, ReportParameterValuesDTO::new);
		ItemModel.register(GROUP_VALUES, ReportParameterGroupValuesDTO::new);
		ItemModel.register(CUSTOM_PARAMS, CustomParamsDTO::new);
		ItemModel.register(FOLDER, FolderDescriptorDTO::new);
		ItemModel.register(REPORT, ReportDescriptorDTO::new);
		ItemModel.register(QUERY, ReportQueryDescriptorDTO::new);
	}

	private DtoFactory() {
	}

	/**
	 * Adds one attribute of the given type for each name, in the order given.
	 */
	private static void attributes(EClass eClass, EClassifier type, String... names) {
		for (String name : names)
			ItemModel.attribute(eClass, name, type);
	}

	/**
	 * The first five create methods return the public DTO interfaces and the last four return the
	 * internal classes; none of them sets anything on the new object.
	 */
	public IReportEngineDescriptor createReportEngineDescriptorDTO() {
		return new ReportEngineDescriptorDTO();
	}

	public IReportParameter createReportParameterDTO() {
		return new ReportParameterDTO();
	}

	public IReportParameterGroup createReportParameterGroupDTO() {
		return new ReportParameterGroupDTO();
	}

	public IReportParameterValues createReportParameterValuesDTO() {
		return new ReportParameterValuesDTO();
	}

	public IReportParameterGroupValues createReportParameterGroupValuesDTO() {
		return new ReportParameterGroupValuesDTO();
	}

	public CustomParamsDTO createCustomParamsDTO() {
		return new CustomParamsDTO();
	}

	public FolderDescriptorDTO createFolderDescriptorDTO() {
		return new FolderDescriptorDTO();
	}

	public ReportDescriptorDTO createReportDescriptorDTO() {
		return new ReportDescriptorDTO();
	}

	public ReportQueryDescriptorDTO createReportQueryDescriptorDTO() {
		return new ReportQueryDescriptorDTO();
	}
}
