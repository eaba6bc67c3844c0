package com.ibm.team.reports.service.internal;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.ICoreDescriptorHandle;
import com.ibm.team.reports.common.IFolderDescriptor;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptorHandle;
import com.ibm.team.reports.common.dto.IReportBaseParameter;
import com.ibm.team.reports.common.dto.IReportEngineDescriptor;
import com.ibm.team.reports.common.dto.IReportParameterGroupValues;
import com.ibm.team.reports.common.dto.IReportParameterValues;
import com.ibm.team.reports.common.internal.IReportBundleRegistry;
import com.ibm.team.reports.common.internal.dto.CustomParamsDTO;
import com.ibm.team.reports.common.internal.dto.DtoFactory;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.reports.service.IReportEngineService;
import com.ibm.team.reports.service.IReportJobProgressMonitor;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.util.NLS;

public class InternalReportService extends AbstractService implements IInternalReportService {

    private final ReportEngineRegistry reportEngineRegistry = new ReportEngineRegistry();

    private final ReportJobManager reportJobManager = new ReportJobManager();

    private IReportBundleRegistry reportBundleRegistry = null;

    private Object lock = new Object();

    private static final class ReportLock {

        /**
         * Volatile because waiters read it after the renderer sets it. An entry lives only while
         * the key is in reportRenderingLocks.
         */
        private volatile String reportHtml = null;

        public String getReportHtml() {
            return reportHtml;
        }

        public void setReportHtml(String html) {
            reportHtml = html;
        }
    }

    // key is the unique key for a specific report
    private Map<String, ReportLock> reportRenderingLocks = new HashMap<String, ReportLock>();

    public static class ParameterGroupValues implements Serializable {
        private static final long serialVersionUID = -6046101620143596447L;
        public IReportParameterGroupValues dto = null;
        public boolean showArchived = false;

        public ParameterGroupValues() {

        }

        public ParameterGroupValues(IReportParameterGroupValues dto, boolean showArchived) {
            this.dto = dto;
            this.showArchived = showArchived;
        }

        /**
         * Only the content of the DTO is serialized; a new DTO is created at deserialization.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            this.dto = DtoFactory.eINSTANCE.createReportParameterGroupValuesDTO();
            this.dto.setGroupName(in.readUTF());
            read(in, this.dto.getParameters());
            this.showArchived = in.readBoolean();
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // With a null DTO nothing at all is written, not even showArchived.
            if (this.dto == null)
                return;
            out.writeUTF(this.dto.getGroupName());
            write(out, this.dto.getParameters());
            out.writeBoolean(this.showArchived);
        }

    }

    public static class ParameterValues implements Serializable {
        private static final long serialVersionUID = -7373285928573091401L;
        public IReportParameterValues dto = null;
        public boolean showArchived = false;

        public ParameterValues() {
        }

        public ParameterValues(IReportParameterValues dto, boolean showArchived) {
            this.dto = dto;
            this.showArchived = showArchived;
        }

        /**
         * Only the content of the DTO is serialized; a new DTO is created at deserialization.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            this.dto = DtoFactory.eINSTANCE.createReportParameterValuesDTO();
            read(in, this.dto);
            this.showArchived = in.readBoolean();
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            if (this.dto == null)
                return;
            write(out, this.dto);
            out.writeBoolean(this.showArchived);
        }
    }
    @Override
    public IReportBaseParameter[] getParameters(IReportDescriptor reportDescriptor) throws TeamRepositoryException {
        return getReportEngine(reportDescriptor).getParameters(reportDescriptor);
    }

    @Override
    public IReportParameterGroupValues getParameterGroupValues(IReportDescriptorHandle descriptor, String groupName, boolean showArchived)
            throws TeamRepositoryException {
        if (descriptor == null)
            throw new IllegalArgumentException();

        if (groupName == null)
            throw new IllegalArgumentException();

        IRepositoryItemService itemService = getItemService();
        IReportDescriptor report = (IReportDescriptor)itemService.fetchItem(descriptor, IRepositoryItemService.COMPLETE);
        IProjectArea projectArea = (IProjectArea)itemService.fetchItem(report.getProjectArea(), IRepositoryItemService.COMPLETE);

        try {

            IContentService contentService = getContentService();

            ParameterGroupValues values = null;

            if (report.supportsDataCaching()) {
                // The caches are checked before any cached parameter data is read.
                checkCaches();

                values = getCachedParameterGroupValues(report, groupName, showArchived, contentService);
            }

            if (values == null) {

                // The job is finished in the finally block even when the engine throws, so it does
                // not stay registered.
                ReportJob reportJob = reportJobManager.startReportJob(report, NLS.bind(Messages.getString("InternalReportService.8"), groupName), getCurrentUserId()); //$NON-NLS-1$

                try {
                    values = new ParameterGroupValues(getReportEngine(report).getParameterGroupValues(report, groupName, showArchived, reportJob), showArchived);
                    if (report.supportsDataCaching()) {
                        cacheParameterGroupValues(report, groupName, values);
                    }
                } finally {
                    reportJobManager.finishJob(reportJob);
                }

            }
            // The group DTO is copied first, so the per-parameter additions below change the copy
            // and not values.dto, which may be cached.
            IReportParameterGroupValues dto = (IReportParameterGroupValues)EcoreUtil.copy((EObject)values.dto);
            for (IReportParameterValues d : dto.getParameters()) {
                addVariablesToParameterDTO(projectArea, d);
            }

            return dto;

        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }

    }

    @Override
    public IReportParameterValues getParameterValues(IReportDescriptorHandle descriptor, String parameterName, boolean showArchived, String filter,
            Map<String, String> parameterValues) throws TeamRepositoryException {
        if (descriptor == null)
            throw new IllegalArgumentException();
        if (parameterName == null)
            throw new IllegalArgumentException();

        IRepositoryItemService itemService = getItemService();
        IReportDescriptor report = (IReportDescriptor)itemService.fetchItem(descriptor, IRepositoryItemService.COMPLETE);
        IProjectArea projectArea = (IProjectArea)itemService.fetchItem(report.getProjectArea(), IRepositoryItemService.COMPLETE);

        try {

            IContentService contentService = getContentService();

            ParameterValues values = null;

            if (report.supportsDataCaching()) {
                checkCaches();

                values = getCachedParameterValues(report, parameterName, showArchived, contentService);
            }

            if (values == null) {

                ReportJob reportJob = reportJobManager.startReportJob(report, NLS.bind(Messages.getString("InternalReportService.8"), parameterName), getCurrentUserId()); //$NON-NLS-1$

                try {
                    values = new ParameterValues(getReportEngine(report).getParameterValuesWithFilter(report, parameterName, showArchived, filter, parameterValues,
                            reportJob), showArchived);
                    // A filtered result is not cached, because the cache key has only the report
                    // and parameter name. Storing a filtered list there would hand it to later
                    // unfiltered callers.
                    if (report.supportsDataCaching() && filter == null) {
                        cacheParameterValues(report, parameterName, values);
                    }
                } finally {
                    reportJobManager.finishJob(reportJob);
                }

            }
            // The DTO is copied before project-area variables are added, so values.dto, which may
            // come from or has just gone into the cache, is left as it was.
            IReportParameterValues dto = (IReportParameterValues)EcoreUtil.copy((EObject)values.dto);
            addVariablesToParameterDTO(projectArea, dto);

            return dto;

        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }

    }

    @Override
    public CustomParamsDTO getCustomParams(IReportDescriptor reportDescriptor, IReportQueryDescriptor queryDescriptor) throws TeamRepositoryException {
        IReportEngineService engine = getReportEngine(reportDescriptor);
        return engine.getCustomParameterUI(reportDescriptor, queryDescriptor);
    }

    @Override
    public ICoreDescriptorHandle[] saveFolderDescriptor(IFolderDescriptor descriptor) throws TeamRepositoryException {
        return internalSaveFolderDescriptor(descriptor, true, false, null, false);
    }

    @Override
    public ICoreDescriptorHandle[] moveFolderDescriptor(IFolderDescriptor descriptor, IFolderDescriptorHandle target, boolean sharedIfNullFolder)
            throws TeamRepositoryException {
        // Sharing and process area are captured before the move, because moving to the root calls
        // setup, which can change them. The save needs the old values for comparison.
        boolean originalIsShared = descriptor.isShared();
        IProcessArea originalProcessArea = getProcessArea(descriptor);
        descriptor.setParent(target);
        if (target == null) {
            // Move to root. This can affect sharing settings
            descriptor.setup(null, null, null, sharedIfNullFolder);
        }
        return internalSaveFolderDescriptor(descriptor, true, true, originalProcessArea, originalIsShared);
    }

    @Override
    public IFolderDescriptorHandle saveQueryDescriptor(IReportQueryDescriptor descriptor, boolean sharedIfNullFolder) throws TeamRepositoryException {
        return internalSaveQueryDescriptor(descriptor, sharedIfNullFolder, true, true, false, null);
    }

    @Override
    public IFolderDescriptorHandle moveQueryDescriptor(IReportQueryDescriptor descriptor, IFolderDescriptorHandle targetFolder, boolean sharedIfNullFolder)
            throws TeamRepositoryException {
        // The source folder is read before setFolder overwrites it, so the save can tell where the
        // query came from.
        IFolderDescriptorHandle sourceFolder = descriptor.getFolder();
        descriptor.setFolder(targetFolder);
        return internalSaveQueryDescriptor(descriptor, sharedIfNullFolder, true, true, true, sourceFolder);
    }

    @Override
    public void saveReportDescriptor(IReportDescriptor descriptor) throws TeamRepositoryException {
        internalSaveReportDescriptor(descriptor, true, true, true);
    }

    @Override
    public void resetReportDescriptor(IReportDescriptor descriptor) throws TeamRepositoryException {
        if (descriptor == null)
            throw new IllegalArgumentException("Descriptor must not be null");
        if (!descriptor.isWorkingCopy())
            throw new IllegalArgumentException("Report Descriptor must be a working copy");

        // Migrate the report from being team (per-project) relative.  (Or reset to template-version contents)
        if (descriptor.getParentProjectArea() != null) {
            // Only reports with a parent project area are reset from the parent. Others are saved
            // only if the migration handler reports a change.
            IReportDescriptor parentDescriptor = getParentDescriptor(descriptor, (IProjectArea) getItemService().fetchItem(descriptor.getParentProjectArea(), null));

            // After this loop the descriptor's contents hold exactly the parent's keys, each with
            // a null value.
            descriptor.getContents().clear();
            for (String contentKey : parentDescriptor.getContents().keySet()) {
                descriptor.getContents().put(contentKey, null);
            }

            saveReportDescriptor(descriptor);
        } else if (ReportsMigrationHandler.updateReportContents(reportBundleRegistry, this, getContentService(), descriptor, false)) {
            // Update the contents
            saveReportDescriptor(descriptor);
        }

    }

    @Override
    public void setDefaultQueryDescriptor(IContributorHandle contributor, IReportQueryDescriptorHandle queryHandle) throws TeamRepositoryException {
        if (contributor == null)
            throw new IllegalArgumentException();
        if (queryHandle == null)
            throw new IllegalArgumentException();

        IRepositoryItemService itemService = getItemService();
        ILinkService linkService = getLinkService();
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
        IReference source = linkServiceLibrary.referenceFactory().createReferenceToItem(contributor);
        IReportQueryDescriptor queryDescriptor = (IReportQueryDescriptor)itemService.fetchItem(queryHandle, IRepositoryItemService.COMPLETE);
        IReportDescriptor reportDescriptor = (IReportDescriptor)itemService.fetchItem(queryDescriptor.getReport(), IRepositoryItemService.COMPLETE);
        IProjectAreaHandle projectAreaHandle = reportDescriptor.getProjectArea();
        // A contributor may have one default per project area. Only the existing link whose target
        // report is in the same project area as the new query is removed, and defaults in other
        // project areas stay.
        Object[] links = linkService.findAuditableLinksByNamesBySource(new String[] { "com.ibm.team.reports.linktype.defaultReport" }, source); //$NON-NLS-1$
        for (int i = 0; i < links.length; i++) {
            // check whether the target report is in the same project area
            IReference ref = ((ILink)links[i]).getTargetRef();
            if (ref.isItemReference()) {
                IReportQueryDescriptorHandle candidateQueryHandle = (IReportQueryDescriptorHandle)((IItemReference)ref).getReferencedItem();
                IReportQueryDescriptor candidateQuery = (IReportQueryDescriptor)itemService.fetchItem(candidateQueryHandle, IRepositoryItemService.COMPLETE);
                IReportDescriptor candidateReport = (IReportDescriptor)itemService.fetchItem(candidateQuery.getReport(), IRepositoryItemService.COMPLETE);
                IProjectAreaHandle candidateProjectArea = candidateReport.getProjectArea();
                if (candidateProjectArea.getItemId().equals(projectAreaHandle.getItemId())) {
                    // The loop stops after the first match. Any further link for the same project
                    // area would be left in place.
                    linkService.deleteAuditableLink((ILink)links[i]); // only one could exist
                    break;
                }
            }
        }
        // The new link is always created, even when it targets the same query that was just
        // unlinked.
        IReference target = linkServiceLibrary.referenceFactory().createReferenceToItem(queryHandle);
        ILink link = linkServiceLibrary.createLink("com.ibm.team.reports.linktype.defaultReport", source, target); //$NON-NLS-1$
        // The link is saved with the public context.
        link.setContextId(IContext.PUBLIC);
        linkService.saveAuditableLinkInTxn(link);
    }

    @Override
    public void setDefaultTeamQueryDescriptor(IProcessAreaHandle processArea, IReportQueryDescriptorHandle queryHandle) throws TeamRepositoryException {
        internalSetDefaultTeamQueryDescriptor(processArea, queryHandle, true);
    }

    @Override
    public void setDefaultReportDescriptor(IProjectAreaHandle projectArea, IReportDescriptorHandle reportHandle) throws TeamRepositoryException {
        internalSetDefaultReportDescriptor(projectArea, reportHandle, true);
    }

    @Override
    public IReportEngineDescriptor getReportEngineDescriptor(IReportDescriptor descriptor) throws TeamRepositoryException {
        return getReportEngine(descriptor).getReportEngineDescriptor();
    }

    @Override
    public String getRenderedReport(IReportDescriptor reportDescriptor, Map<String, String> parameters, boolean showArchived, boolean getCached, boolean rcpCall, String urlPrefix, String serverURL, String requestId)
            throws TeamRepositoryException {
        String id = reportDescriptor.getId();
        incrementCounter(id, "report display"); //$NON-NLS-1$
        String key = getKey(reportDescriptor, parameters, showArchived, rcpCall, urlPrefix);
        IInternalReportStorageService storageService = getStorageService();
        String html = null;

        // The storage cache is read when the caller asks for it or the report supports data
        // caching. Any storage failure is ignored and treated as a miss.
        if (getCached || reportDescriptor.supportsDataCaching()) {

            checkCaches();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                if (storageService.fetchContent("com.ibm.team.reports.html.cache", key, null, bos)) { //$NON-NLS-1$
                    close(bos);
                    html = new String(bos.toByteArray(), "UTF-8"); //$NON-NLS-1$
                }
            } catch (Exception e) {
            } finally {
                close(bos);
            }
            if (html != null) {
                incrementCounter(id, "html cache hit"); //$NON-NLS-1$
                return html;
            }

            incrementCounter(id, "html cache miss"); //$NON-NLS-1$
        }

        ReportLock reportLock = null;

        // This lock is held only long enough to get or create the entry. Rendering happens outside
        // it, so different keys render in parallel.
        synchronized (lock) {
            getLog().debug(NLS.bind("Checking for existing lock for report key {0}", truncate(key))); //$NON-NLS-1$
            reportLock = reportRenderingLocks.get(key);
            if (reportLock == null) {
                getLog().debug(NLS.bind("Creating new lock for report key {0}", truncate(key))); //$NON-NLS-1$
                reportLock = new ReportLock();
                reportRenderingLocks.put(key, reportLock);
            }
        }

        // Render under the per-key lock so that concurrent callers holding the same ReportLock
        // wait here, and all but the first find the finished HTML in reportLock instead of
        // invoking the engine again.
        synchronized (reportLock) {
            try {

                html = reportLock.getReportHtml();

                if (html == null) {

                    // do the report invocation
                    logReportStart(id);
                    getLog().debug(NLS.bind("Report not found in temporary cache for key {0}", truncate(key))); //$NON-NLS-1$
                    long startTime = System.currentTimeMillis();

                    ReportJob reportJob = reportJobManager.startReportJob(reportDescriptor, Messages.getString("InternalReportService.7"), getCurrentUserId()); //$NON-NLS-1$

                    try {
                        html = getReportEngine(reportDescriptor).getRenderedReport(reportDescriptor, parameters, showArchived, rcpCall, urlPrefix, serverURL, requestId, reportJob);
                    } finally {
                        reportJobManager.finishJob(reportJob);
                    }
                    // Duration is whole seconds, truncated. For example, 1999 ms gives 1 and 999
                    // ms gives 0.
                    int duration = (int)((System.currentTimeMillis() - startTime) / 1000);
                    logReportEnd(id, duration);
                    storeRangeCounter(id, "report creation", duration); //$NON-NLS-1$

                    // The rendered HTML is written to storage whether or not the cache was
                    // consulted. A failed write is ignored and the HTML is still returned.
                    ByteArrayInputStream bis = null;
                    try {
                        bis = new ByteArrayInputStream(html.getBytes("UTF-8")); //$NON-NLS-1$
                        storageService.putContent("com.ibm.team.reports.html.cache", key, null, bis); //$NON-NLS-1$
                    } catch (Exception e) {
                    } finally {
                        close(bis);
                    }

                    reportLock.setReportHtml(html);

                    getLog().debug(NLS.bind("Rendered report for key {0}", truncate(key))); //$NON-NLS-1$

                } else {
                    getLog().debug(NLS.bind("Found report in temporary cache for key {0}", truncate(key))); //$NON-NLS-1$
                }

            } finally {
                getLog().debug(NLS.bind("Removing lock for key {0}", truncate(key))); //$NON-NLS-1$
                synchronized (lock) {
                    reportRenderingLocks.remove(key);
                }
            }
        }

        return html;
    }

    @Override
    public String getRenderedReportFromBundle(String bundleSymbolicName, String path, Map<String, String> parameters, boolean showArchived, String urlPrefix,
            String serverURL) throws TeamRepositoryException {
        // Bundle name and path are joined with no separator, so this id is shared by every pair
        // whose concatenation is equal.
        String id = bundleSymbolicName + path;
        incrementCounter(id, "report display"); //$NON-NLS-1$
        logReportStart(id);
        long startTime = System.currentTimeMillis();
        // No ReportJob is registered for bundle reports. This monitor never reports cancellation
        // and ignores cancel requests, so the render cannot be stopped through it.
        final IReportJobProgressMonitor monitor = new IReportJobProgressMonitor() {

            @Override
            public void start() {
            }

            @Override
            public void finish() {
            }

            @Override
            public void setCancelHelper(ICancelHelper cancelHelper) {

            }

            @Override
            public boolean cancel(String message) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isFinished() {
                return false;
            }

            @Override
            public void assertNotCancelled() throws TeamRepositoryException {
            }

        };
        // The engine is chosen by the path's file extension.
        String html = reportEngineRegistry.getEngine(com.ibm.team.reports.service.internal.util.Util.extractFileExtension(path)).getRenderedReportFromBundle(bundleSymbolicName, path, parameters, showArchived, urlPrefix, serverURL, monitor);
        int duration = (int)((System.currentTimeMillis() - startTime) / 1000);
        logReportEnd(id, duration);
        storeRangeCounter(id, "report creation", duration); //$NON-NLS-1$
        return html;
    }
}
