package com.ibm.team.reports.service.internal.process;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.runtime.IOperationParticipant;
import com.ibm.team.process.common.advice.runtime.IParticipantInfoCollector;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.reports.service.internal.util.Util;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;

/**
 * {@link ReportsProjectParticipant} provides an operation participant that creates
 * the report descriptors and their query descriptors configured for a process area.
 * The data is provided by process attachments or plug-in bundles.
 */
public class ReportsProjectParticipant extends AbstractService implements
		IOperationParticipant {

	/**
	 * @see com.ibm.team.process.common.advice.runtime.IOperationParticipant#run(com.ibm.team.process.common.advice.AdvisableOperation,
	 *      com.ibm.team.process.common.IProcessConfigurationElement,
	 *      com.ibm.team.process.common.advice.runtime.IParticipantInfoCollector,
	 *      org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(AdvisableOperation operation,
			IProcessConfigurationElement participantConfig,
			IParticipantInfoCollector collector, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// nothing to do without a participant configuration
		if (participantConfig == null) {
			return;
		}
		IRepositoryItemService itemService = getItemService();
		// A project area is its own project area. Any other process area needs its project area
		// fetched separately.
		IProcessArea processArea = (IProcessArea) itemService.fetchItem(operation.getProcessArea(), IRepositoryItemService.COMPLETE);
		IProjectArea projectArea = (IProjectArea) (processArea instanceof IProjectArea ? processArea : itemService.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE));
		createReports(getReportService(), getContentService(), getProcessService(),
				participantConfig, projectArea, processArea,
				getAuthenticatedContributor(), collector, Messages.getString("ReportsProjectParticipant.11"), Messages.getString("ReportsProjectParticipant.10")); //$NON-NLS-2$ //$NON-NLS-1$
	}

	/**
	 * Create the reports specified within participant
	 * 
	 * @param reportService
	 *            {@link IInternalReportService} to use
	 * @param contentService
	 *            {@link IContentService} to use
	 * @param processService
	 *            {@link IProcessServerService} to use
	 * @param participantConfig
	 *            configuration of the participant
	 * @param projectArea
	 *            to create the descriptors within
	 * @param processArea
	 *            to create the descriptors within
	 * @param contributor
	 *            creating the reports
	 * @param collector
	 *            of warnings or errors
	 * @param title
	 *            of messages indicating that reports have been created
	 * @param message
	 *            of messages indicating that reports have been created
	 * @throws TeamRepositoryException
	 */
	private static void createReports(IInternalReportService reportService,
			IContentService contentService,
			IProcessServerService processService,
			IProcessConfigurationElement participantConfig,
			IProjectArea projectArea, IProcessArea processArea,
			IContributorHandle contributor, IParticipantInfoCollector collector,
			String title, String message) throws TeamRepositoryException {
		// loop to find the list of reports
		IProcessConfigurationElement[] reportsElements = participantConfig.getChildren();
		for (int i = 0; i < reportsElements.length; i++) {
			IProcessConfigurationElement reportsElement = reportsElements[i];
			// logic to make sure it is a reports element
			if (!reportsElement.getName().equals("reports")) { //$NON-NLS-1$
				continue;
			}

			// get the rootFolders
			IFolderDescriptor[] projectAreaFolders = reportService.fetchRootFolderDescriptors(null,
							projectArea, new IProcessAreaHandle[] { processArea }, 1);
			// This is copied into a LinkedList because Arrays.asList is fixed-size. Folders
			// created for earlier reports are appended here so later reports in the same element
			// reuse them instead of creating duplicates.
			List<IFolderDescriptor> folders = new LinkedList<IFolderDescriptor>(Arrays.asList(projectAreaFolders));
			// loop to create the report descriptor elements and query descriptor elements
			IProcessConfigurationElement[] reportElements = reportsElement.getChildren();
			boolean created = false;
			for (int j = 0; j < reportElements.length; j++) {
				IProcessConfigurationElement reportElement = reportElements[j];
				if (reportElement.getName().equals("report")) { //$NON-NLS-1$
					String name = reportElement.getAttribute("name"); //$NON-NLS-1$
					// name, id, description and file are required. A missing or empty one records
					// an error and skips only this report; the rest of the element is still
					// processed.
					if (name == null || name.length() == 0) {
						addErrorInfo(Messages.getString("ReportsProjectParticipant.12"), NLS.bind(Messages.getString("ReportsProjectParticipant.13"), "name"), collector); //$NON-NLS-2$ //$NON-NLS-1$
						continue;
					}
					String id = reportElement.getAttribute("id"); //$NON-NLS-1$
					if (id == null || id.length() == 0) {
						addErrorInfo(Messages.getString("ReportsProjectParticipant.12"), NLS.bind(Messages.getString("ReportsProjectParticipant.13"), "id"), collector); //$NON-NLS-2$ //$NON-NLS-1$
						continue;
					}
					String description = reportElement.getAttribute("description"); //$NON-NLS-1$
					if (description == null || description.length() == 0) {
						addErrorInfo(Messages.getString("ReportsProjectParticipant.12"), NLS.bind(Messages.getString("ReportsProjectParticipant.13"), "description"), collector); //$NON-NLS-2$ //$NON-NLS-1$
						continue;
					}
					String reportPluginName = reportElement.getAttribute("plugin"); //$NON-NLS-1$
					String reportFileName = reportElement.getAttribute("file"); //$NON-NLS-1$
					if (reportFileName == null || reportFileName.length() == 0) {
						addErrorInfo(Messages.getString("ReportsProjectParticipant.12"), NLS.bind(Messages.getString("ReportsProjectParticipant.13"), "file"), collector); //$NON-NLS-2$ //$NON-NLS-1$
						continue;
					}
					// A leading "/" is added so the name works both as a bundle entry path and as
					// the "/local" override suffix. For example, "a.rptdesign" becomes
					// "/a.rptdesign".
					if (!reportFileName.startsWith("/")) { //$NON-NLS-1$
						reportFileName = "/" + reportFileName; //$NON-NLS-1$
					}
					
					String localFileName = null;
					if (reportService.getProviderType ().equals (IInternalDataWarehouseService.ProviderType.local)) { // if local provider, check for local overrides. 
						localFileName = new StringBuilder ("/local").append(reportFileName).toString(); //$NON-NLS-1$
					}
					
					String folderName = reportElement.getAttribute("folder"); //$NON-NLS-1$
					String isDefaultString = reportElement
							.getAttribute("isDefault"); //$NON-NLS-1$
					boolean isDefault = false;
					// Boolean.parseBoolean gives true only for "true" in any case. Anything else,
					// like an absent attribute, means false.
					if (isDefaultString != null) {
						isDefault = Boolean.parseBoolean(isDefaultString);
					}
					String noCachingString = reportElement
							.getAttribute("noCaching"); //$NON-NLS-1$
					boolean noCaching = false;
					if (noCachingString != null) {
						noCaching = Boolean.parseBoolean(noCachingString);
					}
					String aptChartString = reportElement.getAttribute("aptChart"); //$NON-NLS-1$
					boolean aptChart = false;
					if (aptChartString != null) {
						aptChart = Boolean.parseBoolean(aptChartString);
					}
					IReportDescriptor reportDescriptor = (IReportDescriptor) IReportDescriptor.ITEM_TYPE.createItem();
					reportDescriptor.setName(name);
					reportDescriptor.setId(id);
					reportDescriptor.setDescription(description);
					reportDescriptor.setup(processArea.getProjectArea(), processArea, contributor, true);
					reportDescriptor.setDataCachingSupport(!noCaching);
					Content reportContent = null;
					// The "/local" override applies only to a local provider and only when the
					// file exists in the named plug-in. Otherwise the configured file is used.
					if (localFileName != null && FileLocator.find (reportPluginName,new Path (localFileName)) != null) { // have local override, use the contribution otherwise
						reportContent = getContent (contentService, processService, projectArea, reportPluginName,
							localFileName, collector);
					} else {
						reportContent = getContent(contentService, processService, projectArea, reportPluginName,
								reportFileName, collector);
					}
					// Nothing is saved for a report whose design cannot be loaded. getContent has
					// already recorded why.
					if (reportContent == null
							|| (reportContent.content == null && reportContent.url == null)) {
						continue;
					}
					// For bundle-backed design files, content is null and only the
					// extension-derived key is set.
					reportDescriptor.setDesignContent(Util.extractFileExtension(reportFileName), reportContent.content);
					addResourceContents(contentService, processService, projectArea, reportDescriptor, reportPluginName, "/shared", collector, false); //$NON-NLS-1$
					addResourceContents(contentService, processService, projectArea, reportDescriptor, reportPluginName, new StringBuilder ("/").append(name).toString(), collector, false); //$NON-NLS-1$

					// load other resource files if needed
					IProcessConfigurationElement[] resourcesElements = reportElement.getChildren();
					for (int k = 0; k < resourcesElements.length; k++) {
						IProcessConfigurationElement resourcesElement = resourcesElements[k];
						if (resourcesElement.getName().equals("resources")) { //$NON-NLS-1$
							IProcessConfigurationElement[] resourceElements = resourcesElement.getChildren();
							for (int l = 0; l < resourceElements.length; l++) {
								IProcessConfigurationElement resourceElement = resourceElements[l];
								if (resourceElement.getName().equals("resource")) { //$NON-NLS-1$
									String resourcePluginName = resourceElement.getAttribute("plugin"); //$NON-NLS-1$
									String resourceName = resourceElement.getAttribute("resource"); //$NON-NLS-1$
									if (resourceName == null || resourceName.length() == 0) {
										addErrorInfo(Messages.getString("ReportsProjectParticipant.12"), NLS.bind(Messages.getString("ReportsProjectParticipant.13"), "resource"), collector); //$NON-NLS-2$ //$NON-NLS-1$
										continue;
									}
									if (!resourceName.startsWith("/")) { //$NON-NLS-1$
										resourceName = new StringBuilder ("/").append(resourceName).toString(); //$NON-NLS-1$
									}
									addResourceContents(contentService, processService, projectArea, reportDescriptor, resourcePluginName, resourceName, collector, true);
								}
							}
						}
					}

					// save the report descriptor
					reportService.quickSaveReportDescriptor(reportDescriptor);

					// if folder defined, create the report query descriptor
					if (folderName != null && folderName.length() > 0) {
						IFolderDescriptor folder = null;
						// Folders are matched by exact name against the root folders and any
						// created earlier in this element.
						for (IFolderDescriptor f : folders) {
							if (folderName.equals(f.getName())) {
								folder = f;
								break;
							}
						}
						if (folder == null) {
							folder = (IFolderDescriptor) IFolderDescriptor.ITEM_TYPE.createItem();
							folder.setName(folderName);
							folder.setDescription(folderName);
							folder.setup(processArea.getProjectArea(), processArea, contributor, true);
							reportService.quickSaveFolderDescriptor(folder);
							folders.add(folder);
						}
						IReportQueryDescriptor queryDescriptor = (IReportQueryDescriptor) IReportQueryDescriptor.ITEM_TYPE.createItem();
						queryDescriptor.setName(reportDescriptor.getName());
						queryDescriptor.setDescription(reportDescriptor.getDescription());
						queryDescriptor.setFolder(folder);
						queryDescriptor.setReport((IReportDescriptorHandle) reportDescriptor.getItemHandle());
						reportService.quickSaveQueryDescriptor(queryDescriptor, true);
						// Default team query and default report are set only when a folder is
						// given, because both depend on the query descriptor.
						if (isDefault) {
							reportService.quickSetDefaultTeamQueryDescriptor(processArea, queryDescriptor);
						}
						if (aptChart) {
							reportService.quickSetDefaultReportDescriptor(projectArea, reportDescriptor);
						}
					}
					// This is reached only after the descriptor was saved. The info message is
					// therefore added at most once per "reports" element, and only if a report was
					// created.
					created = true;
				}
			}
			if (created && collector != null) {
				collector.addInfo(collector.createInfo(title, message)); 
			}
		}
	}

	/**
	 * Add the contents of a resource to the contents map of a report descriptor
	 * 
	 * @param contentService
	 *            content service in use
	 * @param processService
	 *            process service in use
	 * @param projectArea
	 *            containing the process attachment
	 * @param reportDescriptor
	 *            descriptor to add the file to
	 * @param resourcePluginName
	 *            plug-in containing the entry or <code>null</code> if none
	 * @param resourceName
	 *            relative to the plug-in or the process attachment
	 * @param collector
	 *            for warnings or errors
	 * @param warn
	 *            <code>true</code> if the resource was explicitly requested
	 *            and <code>false</code> otherwise
	 * @throws TeamRepositoryException
	 */
	private static void addResourceContents(IContentService contentService,
			IProcessServerService processService, IProjectArea projectArea,
			IReportDescriptor reportDescriptor, String resourcePluginName,
			String resourceName, IParticipantInfoCollector collector,
			boolean warn) throws TeamRepositoryException {
		Map<String, Content> resourceContents = getResourceContents(
				contentService, processService, projectArea, resourcePluginName,
				resourceName, collector, warn);
		for (Map.Entry<String, Content> entry : resourceContents.entrySet()) {
			String key = entry.getKey();
			Content value = entry.getValue();
			// Keys are stored without a leading "/", matching the keys set from bundle entry
			// paths.
			if (key.startsWith("/")) { //$NON-NLS-1$
				key = key.substring(1);
			}
			// Entries that loaded nothing are skipped. URL-backed entries are stored with a null
			// value, since only attachments carry IContent.
			if (value == null || (value.content == null && value.url == null)) {
				continue;
			}
			reportDescriptor.getContents().put(key, value.content);
		}
	}

	/**
	 * Get a file as {@link Content}
	 * 
	 * @param contentService
	 *            {@link IContentService} being used
	 * @param processService
	 *            {@link IProcessServerService} being used
	 * @param projectArea
	 *            associated with the content service
	 * @param pluginName
	 *            containing the file or <code>null</code> if none
	 * @param fileName
	 *            as a relative URL to the project area's process attachments or
	 *            the plug-in
	 * @param collector
	 *            {@link IParticipantInfoCollector} for recording warnings or
	 *            errors
	 * @return Content for the file or <code>null</code> if it cannot be loaded
	 * @throws TeamRepositoryException
	 */
	private static Content getContent(IContentService contentService,
			IProcessServerService processService, IProjectArea projectArea,
			String pluginName, String fileName, IParticipantInfoCollector collector) throws TeamRepositoryException {
		Content content = null;
		try {
			// A process attachment takes precedence over the plug-in. If the attachment lookup
			// fails, a warning is recorded and loading falls back to the bundle.
			IProcessAttachment attachement = processService.getServerProcess(projectArea).getProcessAttachment(projectArea, fileName);
			if (attachement != null) {
				content = new Content(cloneContent(contentService, attachement.getContent()));
			}
		} catch (TeamRepositoryException e) {
			addWarningInfo(Messages.getString("ReportsProjectParticipant.12"),Messages.getString("ReportsProjectParticipant.23") + ' ' + fileName, collector); //$NON-NLS-1$ //$NON-NLS-2$
			// fall back to the bundle
		}
		// With no attachment and no plug-in name, null is returned without a warning.
		if (content == null && pluginName != null && pluginName.length() > 0) {
			Bundle bundle = Platform.getBundle(pluginName);
			if (bundle == null) {
				addWarningInfo(Messages.getString("ReportsProjectParticipant.12"), Messages.getString("ReportsProjectParticipant.23") + ' ' + fileName, collector); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
			URL url = Util.validate(bundle.getEntry(fileName));
			if (url == null) {
				addWarningInfo(Messages.getString("ReportsProjectParticipant.12"), Messages.getString("ReportsProjectParticipant.23") + ' ' + fileName, collector); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
			content = new Content(url);
		}
		return content;
	}

	/**
	 * Clone the content by storing a copy of it
	 * 
	 * @param contentService
	 * @param content
	 * @return the cloned content
	 * @throws TeamRepositoryException
	 */
	private static IContent cloneContent(IContentService contentService,
			IContent content) throws TeamRepositoryException {
		InputStream inputStream = null;
		try {
			// The attachment's bytes are stored as new content, so the descriptor gets its own
			// content rather than the attachment's.
			inputStream = contentService.get(
					content.getContentId().getUuidValue()).getInputStream();
			return contentService.storeContent(content.getContentType(),
					content.getCharacterEncoding(), inputStream, content
							.getRawLength());
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			if (inputStream != null) {
				try {
					// Close failures are ignored so they cannot mask the result or the original
					// exception.
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/*
	 * Report contents held either as an {@link IContent} or as a {@link URL}.
	 */
	private static class Content {

		public final IContent content;
		public final URL url;

		public Content(IContent content) {
			this.content = content;
			this.url = null;
		}

		public Content(URL url) {
			this.content = null;
			this.url = url;
		}
	}

	/**
	 * Get the contributed resources as {@link Content}.
	 * 
	 * @param contentService
	 *            {@link IContentService} being used
	 * @param processService
	 *            {@link IProcessServerService} being used
	 * @param projectArea
	 *            associated with the content service
	 * @param pluginName
	 *            containing the file or <code>null</code> if none
	 * @param resourceName
	 *            as a relative URL to the project area's process attachments or
	 *            the plug-in
	 * @param collector
	 *            {@link IParticipantInfoCollector} for recording warnings or
	 *            errors
	 * @param warn
	 *            whether the resource was explicitly requested
	 * @return map of resource paths to their contents, empty if none could be loaded
	 * @throws TeamRepositoryException
	 */
	private static Map<String, Content> getResourceContents(
			final IContentService contentService,
			final IProcessServerService processService,
			final IProjectArea projectArea, final String pluginName,
			final String resourceName, final IParticipantInfoCollector collector, boolean warn)
			throws TeamRepositoryException {
		Map<String, Content> contents = new HashMap<String, Content>();
		try {
			IProcessAttachment attachement = processService.getServerProcess(projectArea).getProcessAttachment(projectArea, resourceName);
			if (attachement != null) {
				// This is keyed by resourceName with its leading "/". addResourceContents strips
				// it.
				contents.put(resourceName, new Content(cloneContent(contentService, attachement.getContent())));
			}
		} catch (TeamRepositoryException e) {
			addWarningInfo(Messages.getString("ReportsProjectParticipant.12"), Messages.getString("ReportsProjectParticipant.23") + ' ' + resourceName, collector); //$NON-NLS-1$ //$NON-NLS-2$
			// fall back to the bundle
		}
		// The bundle is consulted only if no attachment was found. It supplies the entry itself
		// plus its direct children, non-recursively.
		if (contents.isEmpty() && pluginName != null && pluginName.length() > 0) {
			Bundle bundle = Platform.getBundle(pluginName);
			if (bundle == null) {
				addWarningInfo(Messages.getString("ReportsProjectParticipant.12"), Messages.getString("ReportsProjectParticipant.23") + ' ' + resourceName, collector); //$NON-NLS-1$ //$NON-NLS-2$
				return contents;
			}
			URL url = Util.validate(bundle.getEntry(resourceName));
			if (url != null) {
				contents.put(resourceName, new Content(url));
			}
			Enumeration entries = bundle.findEntries(resourceName, "*", false); //$NON-NLS-1$
			if (entries != null) {
				while (entries.hasMoreElements()) {
					url = Util.validate((URL) entries.nextElement());
					if (url == null) {
						continue;
					}
					String path = url.getPath();
					if (path.startsWith("/")) { //$NON-NLS-1$
						path = path.substring(1);
					}

					contents.put(path, new Content(url));
				}
			}
		}

		return contents;
	}

	/**
	 * Add an error record to the collector
	 * 
	 * @param summary
	 *            of the error
	 * @param description
	 *            of the error
	 * @param collector
	 */
	private static void addErrorInfo(String summary, String description,
			IParticipantInfoCollector collector) {
		if (collector != null) {
			IReportInfo info = collector.createInfo(summary, description);
			// Severity 4 marks an error here; addWarningInfo uses 2 for a warning. Both do nothing
			// without a collector.
			info.setSeverity(IStatus.ERROR);
			collector.addInfo(info);
		}
	}

	/**
	 * Add an warning record to the collector
	 * 
	 * @param summary
	 *            of the warning
	 * @param description
	 *            of the warning
	 * @param collector
	 */
	private static void addWarningInfo(String summary, String description,
			IParticipantInfoCollector collector) {
		if (collector != null) {
			IReportInfo info = collector.createInfo(summary, description);
			info.setSeverity(IStatus.WARNING);
			collector.addInfo(info);
		}
	}

	/**
	 * @return {@link IRepositoryItemService} being used
	 */
	private IRepositoryItemService getItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	/**
	 * @return {@link IContentService} for this service
	 */
	private IContentService getContentService() {
		return (IContentService) getService(IContentService.class);
	}

	/**
	 * @return {@link IInternalReportService} for this service
	 */
	private IInternalReportService getReportService() {
		return (IInternalReportService) getService(IInternalReportService.class);
	}

	/**
	 * @return {@link IProcessServerService} for this service
	 */
	private IProcessServerService getProcessService() {
		return (IProcessServerService) getService(IProcessServerService.class);
	}
}
