package com.ibm.team.reports.service.internal;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.internal.IReportBundleRegistry;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IReportEngineService;
import com.ibm.team.reports.service.internal.util.Constants;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.service.IContentService;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * {@link ReportsMigrationHandler} is a migration handler to support import and export of
 * reports in the repository.
 */
public class ReportsMigrationHandler extends AbstractMigrationHandler {
	
	// the version of the exported data
	private int exportedDataVersion = Integer.MAX_VALUE;

	// the report bundle registry
	private IReportBundleRegistry registry = null;
		
	
	@Override
	protected void activate() {
		super.activate();
		this.registry = IReportBundleRegistry.FACTORY.createInstance();

	}

	@Override
	protected void deactivate() {
		// The registry exists only between activate and deactivate.
		this.registry.dispose();
		this.registry = null;
		super.deactivate();
	}


	public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {	

		if (item instanceof IReportDescriptor) {
			IReportDescriptor reportDescriptor = (IReportDescriptor)item;

    		// refresh the report contents from its contributing bundle
			updateReportContents (this.registry, getReportService (), getContentService(), reportDescriptor, true);
		}
		return item;
	}

	public boolean shouldImportItem(String itemType, String itemId) throws TeamRepositoryException {	
		// exportedDataVersion keeps Integer.MAX_VALUE when the exported version string is missing
		// or not recognised, so such data is always imported. Only "1.0" to "1.4" (mapped to 1 to
		// 5) fall below 6 and are skipped.
		if (this.exportedDataVersion < 6) { // data exported before version 1.5 is not imported
			return false;
		}
		return true;
	}
	


	/**
	 * Update the report contents of the report from bundle
	 * 
	 * @param registry
	 * @param reportService
	 * @param service
	 * @param report     The report descriptor to be updated
	 * @param silent     true to suppress logging of errors
	 * @return true if successfully updated. false otherwise
	 * @throws TeamRepositoryException
	 */
	public static boolean updateReportContents (IReportBundleRegistry registry, IInternalReportService reportService, IContentService service, IReportDescriptor report, boolean silent) throws TeamRepositoryException {
		if (report.isShared()) {
			// This is applied before any lookup, so it holds even when the method later returns
			// false.
			report.setContextId(IContext.PUBLIC); // shared report always have public context
		}
		try {
			String engine = null;
			// Takes the engine from the first content key that carries a suffix after the design
			// prefix. For example, "com.ibm.team.reports.design.xyz" gives "xyz". A bare prefix
			// yields an empty string and the search continues.
			for (String key : report.getContents().keySet()) { // looking for an engine if exists. 
				if (key.startsWith("com.ibm.team.reports.design")) {  // any entry under com.ibm.team.reports.designxxx is defined to be engine
					key = key.replaceFirst("com.ibm.team.reports.design",""); // remove the prefix
					key = key.trim(); // remove any white spaces
					
					if (key.startsWith(".")) { // remove the leading "."
						key = key.substring(1);
					}
					
					if (key.length() > 0) { // there is an engine type
						engine = key;
						break;
					}
				}
			}

			String id = report.getId();
			String name = report.getName();
			// Lookup is by id first and then by name. A descriptor with neither registered keeps
			// its own contents, getting an id from its name if it had none.
			IReportBundleRegistry.ReportInfo reportInfo = registry.getIdToInfoMap ().get (id); // search for an existing report descriptor by the descriptor's id
			if (reportInfo == null) {
				reportInfo = registry.getNameToInfoMap().get( name); // search by the report's name
			}
			String localPath = null;
			String reportPath = null;
			Bundle bundle = null;
			if (reportInfo == null) {
				if (report.getId() == null) {
					report.setId (Util.nameToId (name));
				}
			} else { // already existing descriptor item
				// see if a bundle has local version of the report
				if (reportService.getProviderType ().equals(IInternalDataWarehouseService.ProviderType.local)) {
					localPath = new StringBuilder ("/local").append (reportInfo.path).toString();
				}
				reportPath = reportInfo.path;
				if (report.getId() == null) {
					report.setId (reportInfo.id);
				}
				if (report.getName() == null) {
					report.setName (reportInfo.name);
				}
				bundle = Platform.getBundle (reportInfo.bundle);
			}

			URL reportContent = null;
			if (bundle != null) { // found either by report descriptor id or name
				String fileExtension = com.ibm.team.reports.service.internal.util.Util.extractFileExtension(reportPath);
				// The engine, if one was found, must equal the extension of the registered report
				// path. Otherwise no content is loaded and the method returns false.
				if (engine == null || fileExtension.equals(engine)) {
					// The "/local" copy is used only for a local provider and only when that file
					// really exists in the contributing bundle. Otherwise it falls back to the
					// normal path.
					if( localPath != null && FileLocator.find (reportInfo.bundle,new Path (localPath)) != null) { // there is a local path for this report
						reportContent = getContent(service, bundle, localPath);
					} else {
						reportContent = getContent(service, bundle, reportPath); // load from the report bundle
					}
				}
			}

			if (reportContent != null) {
	    		// Contents are rebuilt from the bundle. The design key comes from the registered
	    		// path's extension, followed by the entries of "/shared" and of the folder named
	    		// after the report.
	    		report.getContents().clear();
	    		report.setDesignContent(
	    				com.ibm.team.reports.service.internal.util.Util.extractFileExtension(reportPath),	null);
	    		addResourceContents(service, bundle, "/shared", report);  //$NON-NLS-1$
	    		addResourceContents(service, bundle, new StringBuilder ("/").append(report.getName()).toString(), report);   //$NON-NLS-1$
	    		return true;
				
			} else {
				return false;
			}
		} catch (Exception e) {
			if (!silent) {
				Constants.LOG.error(e.getMessage(), e);
			}
			return false;
		}
		

	}
	
	/**
	 * Process specified report descriptor by its engine.
	 * Errors are logged unless silent.
	 * 
	 * @param reportService
	 * @param descriptor
	 * @param silent
	 */
	public static void processReportDescriptor (IInternalReportService reportService, IReportDescriptor descriptor, boolean silent) throws TeamRepositoryException {
		try {
			reportService.getReportEngine(descriptor).processReportDescriptor(descriptor, IReportEngineService.COMPUTE_DATA_CACHING_FLAG);
		} catch (Exception e) {
			if (!silent) {
				Constants.LOG.error(e.getMessage(), e);
			}
		}

	}
	
	public IStatus postAddTables() throws TeamRepositoryException {
		IInternalReportService reportService = getReportService();
		// Runs after import has added the tables, so every report is reset against the imported
		// data.
		reportService.resetAllReports();
		return createOKStatus();
	}

	/**
	 * Add the entries of a bundle folder to the contents map of a report descriptor
	 * 
	 * @param service
	 *            content service in use
	 * @param bundle
	 *            bundle containing the folder
	 * @param folder
	 *            folder containing the entries
	 * @param report
	 *            descriptor to add the entries to
	 * @throws IOException
	 */
	private static void addResourceContents(IContentService service,
			Bundle bundle, String folder, IReportDescriptor report)
			throws IOException, TeamRepositoryException {
		// This is non-recursive: only direct children of the folder are added. A missing folder
		// yields null and adds nothing.
		Enumeration entries = bundle.findEntries(folder, "*", false);
		if (entries != null) {
			while (entries.hasMoreElements()) {
				URL url = com.ibm.team.reports.service.internal.util.Util
						.validate((URL) entries.nextElement());
				if (url == null) {
					Constants.LOG.warn(new StringBuilder(
							"Could not open bundle entries: ").append(bundle.getSymbolicName()).toString()); //$NON-NLS-1$
					continue;
				}
				String path = url.getPath();
				// Keys are stored without the leading "/", for example "shared/a.png". Their
				// values are null.
				if (path.startsWith("/")) {
					path = path.substring(1);
				}
				
				report.getContents().put(path, null);
			}
		}
	}

	/**
	 * Get the file's content as a URL
	 * 
	 * @param service
	 *            content service in use
	 * @param bundle
	 *            bundle containing the file
	 * @param path
	 *            URL path within the bundle
	 * @return {@link URL} of the content of the path, or <code>null</code> if path does not exist
	 * @throws TeamRepositoryException 
	 */
	private static URL getContent(IContentService service,
			Bundle bundle, String path) throws TeamRepositoryException {
		// A descriptor found in no registry has no path.
		if (path == null) {
			return null;
		}
		URL url = bundle.getEntry(path);
		if (url == null) {
			Constants.LOG.warn("Could not find bundle entry: " //$NON-NLS-1$
					+ bundle.getSymbolicName() + path); 
			return null;
		}

		return com.ibm.team.reports.service.internal.util.Util
				.validate (url);
	}

	/*
	 * @see com.ibm.team.repository.migration.AbstractMigrationHandler#initializeMapping()
	 */
	protected void initializeMapping() {
		
		// Maps the exported version string to an ordinal, so "1.5" becomes 6. Unlisted strings
		// leave the field unchanged.
		String v = getVersionOfExportedData();
		if (v == null) {
			return;
		} else if (v.equals("1.0")) { //$NON-NLS-1$
			exportedDataVersion = 1;			
		} else if (v.equals("1.1")) { //$NON-NLS-1$
			exportedDataVersion = 2;			
		} else if (v.equals("1.2")) { //$NON-NLS-1$
			exportedDataVersion = 3;
		} else if (v.equals("1.3")) { //$NON-NLS-1$
			exportedDataVersion = 4;
		} else if (v.equals("1.4")) { //$NON-NLS-1$
			exportedDataVersion = 5;
		} else if (v.equals("1.5")) { //$NON-NLS-1$
			exportedDataVersion = 6;
		} else if (v.equals("1.6")) { //$NON-NLS-1$
			exportedDataVersion = 7;
		}     
	}

	private IContentService getContentService() {
		return (IContentService) getService(IContentService.class);
	}
	
	private IInternalReportService getReportService() {
		return (IInternalReportService) getService(IInternalReportService.class);
	}

}
