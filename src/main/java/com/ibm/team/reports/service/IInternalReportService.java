/*
 * Report service interface that report engines and other server code call. It extends
 * IReportService with several groups of operations: quick save, delete and move operations on
 * report, query and folder descriptors; parameter lookups; rendering; configured limits and
 * warnings; report job tracking; and access to designs and resources. getReportEngine and
 * getReportEngineFromFileExtension return the IReportEngineService chosen for a descriptor or a
 * file extension. Several methods mirror engine methods but take descriptor handles and no
 * progress monitor. AbstractReportEngineService reaches this interface through getService and uses
 * openReportDesign and openReportResourceFromBundle.
 */
package com.ibm.team.reports.service;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.process.common.IProcessAreaHandle;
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
import com.ibm.team.reports.common.internal.dto.CustomParamsDTO;
import com.ibm.team.reports.common.service.IReportService;
import com.ibm.team.reports.service.internal.ReportJob;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.util.Map;

/**
 * Report service API used internally by the report engines.
 */
public interface IInternalReportService extends IReportService {

    /**
     * Interface fields are implicitly public, static and final, so this key is one shared constant
     * for every implementation. It follows the same naming pattern as IMAGE_CACHE_CONTENT_TYPE in
     * IReportEngineService.
     */
    static String DB_QUERY_CACHE_CONTENT_TYPE = "com.ibm.team.reports.db.query.cache"; //$NON-NLS-1$

    /**
     * Takes no argument, whereas flushParameterValues takes a single report descriptor.
     */
    public void flushAllParameterValues() throws TeamRepositoryException;

    public void flushParameterValues(IReportDescriptor reportDescriptor) throws TeamRepositoryException;

    /**
     * Returns nothing, unlike the query and folder saves, which return the handle of a folder or
     * an array of descriptor handles.
     */
    public void quickSaveReportDescriptor(IReportDescriptor reportDescriptor) throws TeamRepositoryException;

    /**
     * Returns the handle of the folder the query ended up in; sharedIfNullFolder decides whether a
     * query without a folder goes to the shared or to the private reports folder.
     */
    public IFolderDescriptorHandle quickSaveQueryDescriptor(IReportQueryDescriptor queryDescriptor, boolean sharedIfNullFolder) throws TeamRepositoryException;

    /**
     * Returns an array of handles rather than a single one, since a folder save can report more
     * than one descriptor.
     */
    public ICoreDescriptorHandle[] quickSaveFolderDescriptor(IFolderDescriptor folderDescriptor) throws TeamRepositoryException;

    public void quickDeleteReportDescriptor(IReportDescriptor reportDescriptor) throws TeamRepositoryException;

    public void quickDeleteQueryDescriptor(IReportQueryDescriptor queryDescriptor) throws TeamRepositoryException;

    public void quickDeleteFolderDescriptor(IFolderDescriptor folderDescriptor) throws TeamRepositoryException;

    /**
     * Default team queries are set per process area, while default reports are set per project
     * area; both take handles rather than full descriptors.
     */
    public void quickSetDefaultTeamQueryDescriptor(IProcessAreaHandle processAreaHandle, IReportQueryDescriptorHandle queryDescriptorHandle) throws TeamRepositoryException;

    public void quickSetDefaultReportDescriptor(IProjectAreaHandle projectAreaHandle, IReportDescriptorHandle descriptorHandle) throws TeamRepositoryException;

    /**
     * Returns handles of the descriptors affected by the move; sharedIfNullFolder decides whether a
     * folder moved to the top level is shared.
     */
    public ICoreDescriptorHandle[] moveFolderDescriptor(IFolderDescriptor folderDescriptor, IFolderDescriptorHandle destinationHandle, boolean sharedIfNullFolder) throws TeamRepositoryException;

    /**
     * Same arguments as moveFolderDescriptor but returns one folder handle instead of an array.
     */
    public IFolderDescriptorHandle moveQueryDescriptor(IReportQueryDescriptor queryDescriptor, IFolderDescriptorHandle destinationHandle, boolean sharedIfNullFolder) throws TeamRepositoryException;

    /**
     * Same signature as the engine method, for which AbstractReportEngineService returns null by
     * default.
     */
    public IReportBaseParameter[] getParameters(IReportDescriptor reportDescriptor)
            throws TeamRepositoryException;

    /**
     * Unlike the engine method, this takes a descriptor handle plus a showArchived switch, and passes
     * the current parameter values along with the filter.
     */
    public IReportParameterValues getParameterValues(
            IReportDescriptorHandle reportDescriptor, String parameterName, boolean showArchived, String filter, Map<String, String> paramValues)
            throws TeamRepositoryException;

    /**
     * Counterpart of the engine's getCustomParameterUI, with identical parameters and return type
     * under a different name.
     */
    public CustomParamsDTO getCustomParams(
            final IReportDescriptor reportDescriptor, final IReportQueryDescriptor queryDescriptor) throws TeamRepositoryException;

    /**
     * Handle-based counterpart of the engine's getParameterGroupValues. It takes no progress
     * monitor.
     */
    public IReportParameterGroupValues getParameterGroupValues(
            IReportDescriptorHandle reportDescriptor, String groupName, boolean showArchived)
            throws TeamRepositoryException;

    /**
     * Takes a report descriptor, whereas the engine's own getReportEngineDescriptor takes no
     * argument.
     */
    public IReportEngineDescriptor getReportEngineDescriptor(IReportDescriptor reportDescriptor) throws TeamRepositoryException;

    /**
     * The showArchived, getCached and rcpCall switches are passed as booleans here, while requestId
     * travels as a string.
     */
    public String getRenderedReport(IReportDescriptor reportDescriptor, Map<String, String> parameters, boolean showArchived, boolean getCached, boolean rcpCall, String urlPrefix, String serverURL, String requestId) throws TeamRepositoryException;

    /**
     * Matches the engine's getRenderedReportFromBundle minus the progress monitor argument.
     */
    public String getRenderedReportFromBundle(String bundleSymbolicName, String path, Map<String, String> reportParameters, boolean showArchived, String urlPrefix, String serverURL) throws TeamRepositoryException;

    public String[] resolveVariable(IProjectAreaHandle projectAreaHandle, int type, String variableName) throws TeamRepositoryException;

    public String getTempFolder() throws TeamRepositoryException;
    
    /**
     * The limit getters return plain ints, and the interface fixes no unit or range for them.
     */
    public boolean showArchived() throws TeamRepositoryException;
    
    public int getMaximumRecordCount() throws TeamRepositoryException;
    
    public int getLargeRecordCount() throws TeamRepositoryException;
    
    public int getLongRunningTime() throws TeamRepositoryException;
        
    public int getMaximumRunningTime() throws TeamRepositoryException;
    
    /**
     * recordCount and runningTime are ints of the same kind as the values returned by
     * getLargeRecordCount and getLongRunningTime.
     */
    public void logLargeRecordCountWarning(IProjectAreaHandle projectAreaHandle, IReportDescriptorHandle reportDescriptor, String query, int recordCount) throws TeamRepositoryException;
    
    public void logLongRunningTimeWarning(IProjectAreaHandle projectAreaHandle, IReportDescriptorHandle reportDescriptor, String query, int runningTime) throws TeamRepositoryException;
    
    public boolean isDWAdmin() throws TeamRepositoryException;

    /**
     * Both lookups return an engine interface, so callers work only with IReportEngineService
     * methods whichever engine is chosen.
     */
    public IReportEngineService getReportEngine(IReportDescriptor reportDescriptor) throws TeamRepositoryException;

    public IReportEngineService getReportEngineFromFileExtension(String fileExtension) throws TeamRepositoryException;
    
    public IProjectAreaHandle[] fetchContainingProjectAreas(String reportId) throws TeamRepositoryException;

    /**
     * These three folder getters declare no TeamRepositoryException, so implementations cannot
     * throw that checked exception from them.
     */
    public IFolderDescriptor getSystemFolder(IFolderDescriptorHandle handle);
    
    public IFolderDescriptor getMyReportsFolder();

    public IFolderDescriptor getSharedReportsFolder();

    /**
     * Looks a query up by an item id given as a string, not by handle.
     */
    public IReportQueryDescriptor fetchQueryDescriptor(String itemId) throws TeamRepositoryException;

    /**
     * Save and delete of temporary queries form a pair, each taking the full descriptor.
     */
    public void saveTempReportQueryDescriptor(IReportQueryDescriptor queryDescriptor) throws TeamRepositoryException;

    public void deleteTempReportQueryDescriptor(IReportQueryDescriptor queryDescriptor) throws TeamRepositoryException;

    /**
     * flags are the fetch options of IReportService; folder keeps only the queries in that
     * folder.
     */
    public IReportQueryDescriptor[] fetchQueryDescriptorsForDashboard(IContributorHandle contributor,
            IProjectAreaHandle projectArea, IProcessAreaHandle[] scopes, IReportDescriptorHandle report, IFolderDescriptorHandle folder, int flags, String searchPattern) throws TeamRepositoryException;

    /**
     * AbstractReportEngineService.openReportDesign delegates here, and openReportDesignFromBundle
     * delegates to openReportResourceFromBundle.
     */
    public InputStream openReportDesign(IReportDescriptor reportDescriptor) throws TeamRepositoryException;

    public InputStream openReportResource(IReportDescriptor reportDescriptor, String path) throws TeamRepositoryException;

    public InputStream openReportResourceFromBundle(String bundleSymbolicName, String path) throws TeamRepositoryException;

    /**
     * Cancellation is keyed by a job id string and reports its outcome as a boolean.
     */
    public boolean cancelReportRendering(String jobId) throws TeamRepositoryException;
    
    /**
     * The job methods declare no checked exception. finishReportJob takes a ReportJob such as the
     * one returned by startReportJob.
     */
    public ReportJob[] getRunningReportJobs(String projectAreaUUID, String userId);
    
    public ReportJob startReportJob(IReportDescriptor report, String jobName, String requestingUserId);
    
    public void finishReportJob(ReportJob job);
    
    /**
     * Declares no exception, unlike most descriptor queries in this interface.
     */
    public boolean isFromBundle(IReportDescriptor reportDescriptor);
    
    public IInternalDataWarehouseService.ProviderType getProviderType() throws TeamRepositoryException;

    /**
     * Exposes the storage service, whose type is IInternalReportStorageService, directly to
     * callers.
     */
    public IInternalReportStorageService getStorageService();
    
    /**
     * Reset all report* tables to the state when they were installed
     * 
     * @throws TeamRepositoryException
     *             in the case of an error while performing the reset
     */
    public void resetAllReports() throws TeamRepositoryException;
}
