package com.ibm.team.reports.service;

import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.common.dto.IReportBaseParameter;
import com.ibm.team.reports.common.dto.IReportEngineDescriptor;
import com.ibm.team.reports.common.dto.IReportParameterGroupValues;
import com.ibm.team.reports.common.dto.IReportParameterValues;
import com.ibm.team.reports.common.internal.dto.CustomParamsDTO;
import com.ibm.team.reports.common.service.ReportContentsInvalidException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface for a ReportEngineService.
 */
public interface IReportEngineService {

    /**
     * Content type string that tags cached image content.
     */
    public static final String IMAGE_CACHE_CONTENT_TYPE = "com.ibm.team.reports.image.cache"; //$NON-NLS-1$

    /**
     * Parameter control type codes from 0 to 4. Compare against these constants rather than
     * literal numbers; TYPE_UNSPECIFIED is 0.
     */
    public static final int TYPE_UNSPECIFIED = 0;
    public static final int TYPE_SINGLE_SELECT_LIST = 1;
    public static final int TYPE_MULTI_SELECT_LIST = 2;
    public static final int TYPE_EDIT_BOX = 3;
    public static final int TYPE_FILTERED_LIST = 4;


    /**
     * Parameter data kind codes from 0 to 8; KIND_ANY (0) places no constraint on the kind.
     */
    public static final int KIND_ANY = 0;

    public static final int KIND_STRING = 1;

    public static final int KIND_FLOAT = 2;

    public static final int KIND_DECIMAL = 3;

    public static final int KIND_DATE_TIME = 4;

    public static final int KIND_BOOLEAN = 5;

    public static final int KIND_INTEGER = 6;

    public static final int KIND_DATE = 7;

    public static final int KIND_TIME = 8;

    /**
     * Sort order codes for parameter value lists; SORT_NONE (0) keeps the order as supplied.
     */
    public static final int SORT_NONE = 0;

    public static final int SORT_BY_VALUE_ASC = 1;

    public static final int SORT_BY_VALUE_DESC = 2;

    public static final int SORT_BY_LABEL_ASC = 3;

    public static final int SORT_BY_LABEL_DESC = 4;
    
    /**
     * Output format names, in lower case.
     */
    public static final String FORMAT_PDF = "pdf"; //$NON-NLS-1$
    public static final String FORMAT_XLS = "xls"; //$NON-NLS-1$
    public static final String FORMAT_DOC = "doc"; //$NON-NLS-1$
    public static final String FORMAT_PS = "ps"; //$NON-NLS-1$
    public static final String FORMAT_PPT = "ppt"; //$NON-NLS-1$
    public static final String FORMAT_XSLFO = "xslfo"; //$NON-NLS-1$


    /**
     * Bit flags for processReportDescriptor; combine them with OR. For example,
     * COMPUTE_DATA_CACHING_FLAG | VALIDATE_FLAG is 0x03. Test each flag with a bitwise AND, and
     * use DEFAULT (0x00) to request neither.
     */
    public static final int DEFAULT = 0x00;
    public static final int COMPUTE_DATA_CACHING_FLAG = 0x01;
    public static final int VALIDATE_FLAG = 0x02;

    public IReportEngineDescriptor getReportEngineDescriptor();

    public IReportBaseParameter[] getParameters(IReportDescriptor reportDescriptor) throws TeamRepositoryException;

    /**
     * Use this variant when a filter or the values of other parameters should narrow the result.
     * The abstract base falls back to the unfiltered lookup.
     */
    public IReportParameterValues getParameterValuesWithFilter(IReportDescriptor reportDescriptor, String parameterName, boolean showArchived, String filter, Map<String, String> parameters, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException;
    public IReportParameterValues getParameterValues(IReportDescriptor reportDescriptor, String parameterName, boolean showArchived, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException;
    public IReportParameterGroupValues getParameterGroupValues(IReportDescriptor reportDescriptor, String groupName, boolean showArchived, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException;

    public CustomParamsDTO getCustomParameterUI(final IReportDescriptor reportDescriptor, final IReportQueryDescriptor queryDescriptor) throws TeamRepositoryException;
    
    /**
     * Here showArchived and rcpCall arrive as booleans and requestId as a string, whereas
     * processReportDescriptor takes its flags as an int.
     */
    public String getRenderedReport(IReportDescriptor reportDescriptor, Map<String, String> parameters, boolean showArchived, boolean rcpCall, String urlPrefix, String serverURL, String requestId, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException;

    public String getRenderedReportFromBundle(String bundleSymbolicName, String path, Map<String, String> reportParameters, boolean showArchived, String urlPrefix, String serverURL, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException;
    
    /**
     * Writes output directly to the servlet response instead of returning a string.
     */
    public void rawRenderReport(IReportDescriptor reportDescriptor, String format, Map<String, String> parameters, boolean showArchived, String urlPrefix, HttpServletRequest req, HttpServletResponse resp, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException;

    /**
     * Prepares a report to be stored in some kind of managed store.  Depending on the engine, this
     * might require other files in the same directory to get absorbed into the database or zip archives,
     * or it might require simply that some files are scanned to look for string variables.  It may
     * also require that the file is scanned and additional parameters are added to the report.
     * 
     * <p>
     * 
     * It is not necessary to cause the contents of the file to be included in the datastore
     * at this step.
     * 
     * <p>
     * 
     * The file format of the report should be normalized at this step.  For example, zip archives
     * may be edited to remove extraneous files, or re-generated entirely.
     * 
     * <p>
     * 
     * The file should be valid and optimized when this method completes.
     * 
     * @param reportDescriptor the descriptor to be processed; this method may throw UnsupportedOperationException if immutable
     * @throws ReportContentsInvalidException if the contents of the file are not such that the desired
     * operations can be performed.
     * @throws TeamRepositoryException if some networking problem occurs such that the content can't be
     * inspected.  Not thrown due to invalid contents.
     * @throws UnsupportedOperationException if the descriptor is immutable
     */
    public void processReportDescriptor(IReportDescriptor reportDescriptor, int flags) throws ReportContentsInvalidException, TeamRepositoryException;
    
}
