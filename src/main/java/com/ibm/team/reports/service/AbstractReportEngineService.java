/*
 * Base class for report engines that supplies neutral defaults, so a subclass overrides only the
 * operations its engine supports. The static helpers build empty DTOs from the shared
 * DtoFactory.eINSTANCE. Most engine operations return null or do nothing here. The design-opening
 * methods delegate to IInternalReportService, which getReportService looks up on each call.
 * getRenderedReport from IReportEngineService has no body here, so every concrete engine must
 * implement it.
 */
package com.ibm.team.reports.service;

import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.dto.IReportBaseParameter;
import com.ibm.team.reports.common.dto.IReportEngineDescriptor;
import com.ibm.team.reports.common.dto.IReportParameter;
import com.ibm.team.reports.common.dto.IReportParameterGroup;
import com.ibm.team.reports.common.dto.IReportParameterGroupValues;
import com.ibm.team.reports.common.dto.IReportParameterValues;
import com.ibm.team.reports.common.internal.dto.CustomParamsDTO;
import com.ibm.team.reports.common.internal.dto.DtoFactory;
import com.ibm.team.reports.service.internal.util.Util;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract implementation of a report engine.
 *
 */
public abstract class AbstractReportEngineService extends AbstractService implements IReportEngineService {

    public AbstractReportEngineService() {
    }

    /**
     * Each of these static factory helpers returns the DTO made by the matching create method of
     * DtoFactory.eINSTANCE, typed as its interface where one exists.
     */
    public static IReportEngineDescriptor createReportEngineDescriptor() {
        return DtoFactory.eINSTANCE.createReportEngineDescriptorDTO();
    }

    public static IReportParameter createReportParameter() {
        return DtoFactory.eINSTANCE.createReportParameterDTO();
    }    

    public static IReportParameterGroup createReportParameterGroup() {
        return DtoFactory.eINSTANCE.createReportParameterGroupDTO();
    }

    public static IReportParameterValues createReportParameterValues() {
        return DtoFactory.eINSTANCE.createReportParameterValuesDTO();
    }

    public static IReportParameterGroupValues createReportParameterGroupValues() {
        return DtoFactory.eINSTANCE.createReportParameterGroupValuesDTO();
    }

    public static CustomParamsDTO createCustomParams() {
        return DtoFactory.eINSTANCE.createCustomParamsDTO();
    }

    /**
     * Returns null unless overridden, so callers get no engine descriptor from an engine that does
     * not supply one.
     */
    public IReportEngineDescriptor getReportEngineDescriptor() {
        return null;
    }
    
    /**
     * Does nothing, so a descriptor passes through unchanged whatever flags are set, including
     * COMPUTE_DATA_CACHING_FLAG or VALIDATE_FLAG.
     */
    public void processReportDescriptor(IReportDescriptor reportDescriptor, int flags)
        throws TeamRepositoryException
    {
    }

    public IReportBaseParameter[] getParameters(IReportDescriptor reportDescriptor)
            throws TeamRepositoryException {
        return null;
    }

    /**
     * Discards filter and parameters and calls the four-argument getParameterValues. An engine
     * that overrides only that method therefore serves unfiltered values through both entry
     * points. With neither method overridden, both return null.
     */
    public IReportParameterValues getParameterValuesWithFilter(IReportDescriptor reportDescriptor, String parameterName, boolean showArchived, String filter, Map<String, String> parameters, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException {
        return getParameterValues(reportDescriptor, parameterName, showArchived, progressMonitor);
    }

    public IReportParameterValues getParameterValues(IReportDescriptor reportDescriptor, String parameterName, boolean showArchived, IReportJobProgressMonitor progressMonitor)
            throws TeamRepositoryException {
        return null;
    }

    public IReportParameterGroupValues getParameterGroupValues(
            IReportDescriptor reportDescriptor, String groupName, boolean showArchived, IReportJobProgressMonitor progressMonitor)
            throws TeamRepositoryException {
        return null;
    }
    
    public CustomParamsDTO getCustomParameterUI(final IReportDescriptor reportDescriptor, final IReportQueryDescriptor queryDescriptor) throws TeamRepositoryException {
        return null;
    }

    /**
     * Fetches the service through AbstractService.getService on every call and casts the result.
     * The cast holds only if the registered service implements IInternalReportService.
     */
    protected IInternalReportService getReportService() {
        return (IInternalReportService)getService(IInternalReportService.class);
    }

    /**
     * Writes nothing to resp, so an engine that does not override this sends no content for raw
     * rendering.
     */
    public void rawRenderReport(IReportDescriptor reportDescriptor,
            String format, Map<String, String> reportParameters,
            boolean showArchived, String urlPrefix, HttpServletRequest req,
            HttpServletResponse resp, IReportJobProgressMonitor progressMonitor)
            throws TeamRepositoryException {
        // do nothing
    }

    /**
     * Passes the descriptor straight to the internal service and returns whatever stream it opens.
     */
    public InputStream openReportDesign(IReportDescriptor reportDescriptor) throws TeamRepositoryException {
        return getReportService().openReportDesign(reportDescriptor);
    }

    /**
     * Despite its name, this calls openReportResourceFromBundle, so any resource path inside the
     * bundle can be opened, not only a design.
     */
    public InputStream openReportDesignFromBundle(String bundleSymbolicName, String path) throws TeamRepositoryException {
        return getReportService().openReportResourceFromBundle(bundleSymbolicName, path);
    }

    public String getRenderedReportFromBundle(String bundleSymbolicName, String path, Map<String, String> reportParameters, boolean showArchived, String urlPrefix, String serverURL, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException
    {
        return null;
    }

    /**
     * Static pass-through to Util.ensureDirectoryExists, so engine code can create directories
     * without referring to the internal utility class. Any TeamRepositoryException it throws
     * propagates to the caller.
     */
    public static void ensureDirectoryExists(File dir) throws TeamRepositoryException
    {
        Util.ensureDirectoryExists(dir);
    }
}
