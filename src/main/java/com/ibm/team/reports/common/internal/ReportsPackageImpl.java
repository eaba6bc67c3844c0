/*
 * Defines the EMF package of the report items and, during the same class initialization, their
 * classes, features and item types. Static fields run in textual order. INSTANCE is created first
 * because every class is created inside it. The static block then adds the features. Last, the
 * ItemType constants pair each item class and each handle class with its constructor. The
 * descriptor classes read and write these features by name, so renaming a feature here means
 * renaming it there too.
 */
package com.ibm.team.reports.common.internal;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

import com.ibm.team.repository.common.model.ItemModel;
import com.ibm.team.repository.common.model.ItemType;

/**
 * Builds the EMF classes and item types of the folder, report, query and storage node items.
 */
public class ReportsPackageImpl extends EPackageImpl implements ReportsPackage {

	private static final String NS_URI = "com.ibm.team.reports"; //$NON-NLS-1$

	/**
	 * The constructor is private, so this is the only instance of the package.
	 */
	public static final ReportsPackageImpl INSTANCE = ItemModel.createPackage(new ReportsPackageImpl(), "reports", NS_URI); //$NON-NLS-1$

	static final EClass FOLDER_HANDLE = handleClass("FolderDescriptorHandle"); //$NON-NLS-1$
	static final EClass FOLDER = itemClass("FolderDescriptor"); //$NON-NLS-1$
	static final EClass REPORT_HANDLE = handleClass("ReportDescriptorHandle"); //$NON-NLS-1$
	static final EClass REPORT = itemClass("ReportDescriptor"); //$NON-NLS-1$
	static final EClass QUERY_HANDLE = handleClass("ReportQueryDescriptorHandle"); //$NON-NLS-1$
	static final EClass QUERY = itemClass("ReportQueryDescriptor"); //$NON-NLS-1$
	static final EClass NODE_HANDLE = handleClass("StorageNodeHandle"); //$NON-NLS-1$
	static final EClass NODE = itemClass("StorageNode"); //$NON-NLS-1$
	/**
	 * DATA_SET is created with no supertype, so it is neither an item nor a handle; reports hold
	 * it through the dataSets reference.
	 */
	static final EClass DATA_SET = ItemModel.createClass(INSTANCE, "ReportDataSet", false); //$NON-NLS-1$

	static {
		sharable(FOLDER);
		ItemModel.attribute(FOLDER, "system", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		reference(FOLDER, "parent"); //$NON-NLS-1$

		string(REPORT, "id"); //$NON-NLS-1$
		sharable(REPORT);
		reference(REPORT, "parentProjectArea"); //$NON-NLS-1$
		ItemModel.attribute(REPORT, "contents", ItemModel.MAP); //$NON-NLS-1$
		ItemModel.attribute(REPORT, "dataCachingSupport", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		ItemModel.attribute(REPORT, "extensionKeys", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$
		ItemModel.reference(REPORT, "dataSets", DATA_SET, true, true); //$NON-NLS-1$
		string(DATA_SET, "snapshot"); //$NON-NLS-1$

		// Queries are not sharable, so they declare only the name and description that
		// CoreDescriptor reads, with no owner, areas or shared flag.
		string(QUERY, "name"); //$NON-NLS-1$
		string(QUERY, "description"); //$NON-NLS-1$
		reference(QUERY, "report"); //$NON-NLS-1$
		reference(QUERY, "folder"); //$NON-NLS-1$
		ItemModel.attribute(QUERY, "parameters", ItemModel.MAP); //$NON-NLS-1$

		// Storage nodes extend Item directly and declare no name or description; content is typed
		// as a plain Java object.
		string(NODE, "type"); //$NON-NLS-1$
		string(NODE, "key"); //$NON-NLS-1$
		string(NODE, "subKey"); //$NON-NLS-1$
		ItemModel.attribute(NODE, "content", EcorePackage.Literals.EJAVA_OBJECT); //$NON-NLS-1$
	}

	/**
	 * Each type binds a name and namespace to the item class, its constructor, the handle class
	 * and its constructor. The public interfaces expose these types as ITEM_TYPE.
	 */
	public static final ItemType FOLDER_DESCRIPTOR_TYPE = new ItemType("FolderDescriptor", NS_URI, FOLDER, FolderDescriptor::new, //$NON-NLS-1$
			FOLDER_HANDLE, FolderDescriptorHandle::new);
	public static final ItemType REPORT_DESCRIPTOR_TYPE = new ItemType("ReportDescriptor", NS_URI, REPORT, ReportDescriptor::new, //$NON-NLS-1$
			REPORT_HANDLE, ReportDescriptorHandle::new);
	public static final ItemType REPORT_QUERY_DESCRIPTOR_TYPE = new ItemType("ReportQueryDescriptor", NS_URI, QUERY, //$NON-NLS-1$
			ReportQueryDescriptor::new, QUERY_HANDLE, ReportQueryDescriptorHandle::new);
	public static final ItemType STORAGE_NODE_TYPE = new ItemType("StorageNode", NS_URI, NODE, StorageNode::new, //$NON-NLS-1$
			NODE_HANDLE, StorageNodeHandle::new);

	private ReportsPackageImpl() {
	}

	@Override
	public EStructuralFeature getReportDescriptor_Contents() {
		// Looks the feature up by name on each call.
		return REPORT.getEStructuralFeature("contents"); //$NON-NLS-1$
	}

	private static EClass handleClass(String name) {
		return ItemModel.createClass(INSTANCE, name, false, ItemModel.ITEM_HANDLE);
	}

	private static EClass itemClass(String name) {
		return ItemModel.createClass(INSTANCE, name, false, ItemModel.ITEM);
	}

	private static void string(EClass eClass, String name) {
		ItemModel.attribute(eClass, name, EcorePackage.Literals.ESTRING);
	}

	private static void reference(EClass eClass, String name) {
		ItemModel.reference(eClass, name, ItemModel.ITEM_HANDLE, false, false);
	}

	/**
	 * Used by folders and reports, and matches what CoreDescriptor and SharableDescriptor read.
	 */
	private static void sharable(EClass eClass) {
		string(eClass, "name"); //$NON-NLS-1$
		string(eClass, "description"); //$NON-NLS-1$
		ItemModel.attribute(eClass, "shared", EcorePackage.Literals.EBOOLEAN); //$NON-NLS-1$
		reference(eClass, "owner"); //$NON-NLS-1$
		reference(eClass, "projectArea"); //$NON-NLS-1$
		reference(eClass, "processArea"); //$NON-NLS-1$
	}
}
