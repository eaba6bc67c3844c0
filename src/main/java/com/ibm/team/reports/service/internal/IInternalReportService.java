/*
 * Declares the server-side report operations that go beyond IReportService. These cover clearing
 * and recomputing report descriptor data, quick saves of report and query descriptors, and
 * rendering parameter sections and reports as strings. It also declares server path lookups and
 * variable resolution. Every method declares TeamRepositoryException.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.reports.common.IFolderDescriptorHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.service.IReportService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Map;

public interface IInternalReportService extends IReportService {

    /**
     * Project-area handle made from ISnapshotService.NULL_ID with a null state id. As a static
     * final field of an interface it is one shared instance for every implementation and caller.
     */
    public static final IProjectAreaHandle NULL_PROJECT_AREA = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
            .createItemHandle(ISnapshotService.NULL_ID, null);

    /**
     * Takes the descriptors whose cached reports are to be cleared, as an array.
     */
    public void clearCachedReports(IReportDescriptor[] oldReportDescriptors) throws TeamRepositoryException;

    public void quickSaveReportDescriptor(IReportDescriptor descriptor) throws TeamRepositoryException;

    /**
     * Takes the query descriptor to save and a merge flag, and returns a folder descriptor handle.
     */
    public IFolderDescriptorHandle quickSaveQueryDescriptor(IReportQueryDescriptor oldQueryDescriptor, boolean merge) throws TeamRepositoryException;

    public void computeAllReportDescriptorDataSets() throws TeamRepositoryException;

    public void computeReportDescriptorDataSets(IReportDescriptor report) throws TeamRepositoryException;

    /**
     * Builds the parameter section as a String for a report and query descriptor as seen by the
     * given contributor, starting from the current parameter values.
     */
    public String getParametersSection(IReportDescriptor reportDescriptor, IReportQueryDescriptor queryDescriptor, IContributor contributor,
            Map<String, String> currentValues, boolean showArchived, boolean extraParameters) throws TeamRepositoryException;

    /**
     * Renders a report file found inside a named bundle file, with the given parameters; preExec
     * and ignoreCache are passed through by the caller.
     */
    public String getRenderedReportFromBundle(String bundleFileName, String reportFileName, Map<String, String> parameters, boolean preExec,
            boolean ignoreCache) throws TeamRepositoryException;

    public String getRenderedReport(IReportDescriptor reportDescriptor, ITeamArea teamArea, Map<String, String> currentValues, boolean showArchived,
            boolean extraParameters) throws TeamRepositoryException;

    public String getTempFolder() throws TeamRepositoryException;

    /**
     * includePort selects whether the returned prefix carries the port.
     */
    public String getURLPrefix(boolean includePort) throws TeamRepositoryException;
	
	/**
	 * @param projectArea The context to resolve the variable against.
	 * @param variableType The type of variable being resolved.
	 * @param variableName The name of the variable to resolve.
	 * @return A String array of the values that the variable can take.
	 * @throws TeamRepositoryException
	 */
	public String[] resolveVariable(IProjectAreaHandle projectArea, int variableType, String variableName) throws TeamRepositoryException;

}
