/*
 * Serves a single image from a rendered report in answer to an HTTP GET. parseParameters splits
 * the request into reserved "__" values and the report's own parameters. perform_GET then fetches
 * the report descriptor and renders the report to a string. When the report has a process area, it
 * first submits a display operation to that area's process for advice. It finds the img tag
 * carrying the requested bookmark id and streams the file named by that tag's "images/" path from
 * the reports content service to the response.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.service.IReportImageService;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.reports.service.internal.operations.ReportDisplayOperation;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Raw service to obtain report images.
 * To request a report image, you must supply the following parameters:
 * __projectAreaUUID, __reportUUID, __imageBookmark
 * If called, this raw service will either return the requested image data, or send an error.
 */
public class ReportImageService extends TeamRawService implements IReportImageService
{
    /**
     * Holds the values parsed from one request. Each reserved string field stays null unless its
     * parameter appears exactly once. Each boolean stays false unless the parameter is present.
     */
    private class ParametersWrapper
    {
        public String projectAreaUUID;
        public String reportUUID;
        public String imageBookmark;
        /**
         * Report parameters: every request parameter whose name does not start with "__", with its
         * URL-decoded first value.
         */
        public Map<String, String> parameters;
        public boolean showArchived;
        public boolean getCached;
    }

    /**
     * Reserved parameter names. parseParameters drops every name starting with "__" from the
     * report parameters, so these never reach the renderer as report input.
     */
    private static final String PARAM_PROJECT_AREA_UUID = "__projectAreaUUID"; //$NON-NLS-1$
    private static final String PARAM_REPORT_UUID = "__reportUUID"; //$NON-NLS-1$
    private static final String PARAM_IMAGE_BOOKMARK = "__imageBookmark"; //$NON-NLS-1$
    private static final String PARAM_SHOW_ARCHIVED = "__showArchived"; //$NON-NLS-1$
    private static final String PARAM_GET_CACHED = "__getCached"; //$NON-NLS-1$

    /**
     * Renders the report as HTML, locates the bookmarked image in it and copies that image's bytes
     * to the response. The content type is taken from the stored content. A missing bookmark ends
     * the request without writing anything. Any other exception becomes a 500 error carrying the
     * exception message.
     */
    public void perform_GET(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final ParametersWrapper params = parseParameters(req.getParameterMap());
        
        try {
            IReportDescriptor reportDescriptor = getReportService().fetchReportDescriptor(params.projectAreaUUID, params.reportUUID);
            IProcessArea processArea = null;
            // A descriptor without a process area skips the process advice and is rendered
            // directly below.
            if (reportDescriptor.getProcessArea() != null) {
                processArea = (IProcessArea) getItemService().fetchItem(reportDescriptor.getProcessArea(), IRepositoryItemService.COMPLETE);
            }
            String renderedReport = null;
            if (processArea == null) {
                renderedReport = getReportService().getRenderedReport(reportDescriptor, params.parameters, params.showArchived, params.getCached, false, "../", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            else {
                IServerProcess process = getProcessService().getServerProcess(processArea);
                // The anonymous operation keeps the rendered HTML in its own field so that
                // getResult can hand it back after run. The relative prefix "../" is passed the
                // same way as in the direct render.
                ReportDisplayOperation op = new ReportDisplayOperation(processArea) {
                    private String result = null;
                    @Override
                    public String getResult() {
                        return result;
                    }
                    @Override
                    public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                        result = getReportService().getRenderedReport(reportDescriptor, params.parameters, params.showArchived, params.getCached, false, "../", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        return null;
                    }
                };
                // The process may veto the display. Only an ERROR-severity report changes the flow
                // below.
                IOperationReport report = process.advise(op);
                // severity 4 means the operation was rejected with an error
                if (report != null && report.getSeverity() == IStatus.ERROR) {
                    IReportInfo[] errors = report.getInfos();
                    StringBuffer errorMessage = new StringBuffer();
                    if (errors != null) {
                        // Joins every non-empty summary, one per line, skipping null entries.
                        for (IReportInfo error : errors) {
                            if (error != null) {
                                String summary = error.getSummary();
                                if (summary != null && summary.length() > 0) {
                                    errorMessage.append(summary).append('\n');
                                }
                            }
                        }
                    }
                    // If at least one summary was collected, the error text replaces the rendered
                    // report and becomes the string searched for the bookmark below. An error
                    // report with no usable summaries leaves renderedReport null, so the report is
                    // still rendered.
                    if (errorMessage.length() > 0) {
                        renderedReport = errorMessage.toString();
                    }
                }
                if (renderedReport == null) {
                    // The report is rendered by calling run directly, with a null configuration
                    // and a progress monitor that ignores progress.
                    op.run(null, new NullProgressMonitor());
                    renderedReport = op.getResult();
                }
            }
            // Example: with bookmark "chart1" and HTML containing <img src="../images/a.png"
            // id="chart1">, idIndex points at id="chart1", and imgIndex is the nearest "<img"
            // before it. The src value extracted is "../images/a.png", which is trimmed to
            // "images/a.png".
            int idIndex = renderedReport.indexOf("id=\"" + params.imageBookmark + "\""); //$NON-NLS-1$ //$NON-NLS-2$
            if (idIndex == -1) {
                // The message starts with the bookmark on purpose: the catch block recognises that
                // prefix and returns silently instead of sending an error.
                throw new IllegalArgumentException(params.imageBookmark + ' ' + Messages.getString("ReportImageService.10") + ' ' + params.reportUUID); //$NON-NLS-1$
            }
            int imgIndex = renderedReport.substring(0, idIndex).lastIndexOf("<img"); //$NON-NLS-1$
            if (imgIndex == -1) {
                throw new IllegalArgumentException(params.imageBookmark + ' ' + Messages.getString("ReportImageService.10") + ' ' + params.reportUUID); //$NON-NLS-1$
            }
            int srcBegin = renderedReport.indexOf("src=\"", imgIndex) + 5; //$NON-NLS-1$
            int srcEnd = renderedReport.indexOf("\"", srcBegin+1); //$NON-NLS-1$
            String src = renderedReport.substring(srcBegin, srcEnd);
            // Drops any relative prefix so that the key passed to the content service always
            // starts with "images/".
            src = src.substring(src.indexOf("images/")); //$NON-NLS-1$
            IReportsContentService contentService = getReportsContentService();
            TeamContent content = contentService.get(src);
            resp.setContentType(content.getContentType());
            OutputStream out = resp.getOutputStream();
            InputStream in = content.getInputStream();
            try {
                // Copies in 8 KB chunks until read returns -1. The finally block closes only the
                // content input stream.
                byte[] buf = new byte[8192];
                int len = in.read(buf);
                while(len != -1) {
                    out.write(buf, 0, len);
                    len = in.read(buf);
                }
            }
            finally {
                in.close();
            }
        }
        catch (Exception e) {
            // Only an IllegalArgumentException whose message begins with the requested bookmark is
            // swallowed. Everything else, including failures from the services, is reported as an
            // internal server error.
            if (e instanceof IllegalArgumentException) {
                String msg = e.getMessage();
                if (msg != null && msg.startsWith(params.imageBookmark)) {
                    return;
                }
            }
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private ParametersWrapper parseParameters(Map paramMap) {
        ParametersWrapper wrapper = new ParametersWrapper();
        // get system reserved parameters
        String[] value = (String[]) paramMap.get(PARAM_PROJECT_AREA_UUID);
        if (value != null && value.length == 1) {
            wrapper.projectAreaUUID = value[0];
        }
        value = (String[]) paramMap.get(PARAM_REPORT_UUID);
        if (value != null && value.length == 1) {
            wrapper.reportUUID = value[0];
        }
        value = (String[]) paramMap.get(PARAM_IMAGE_BOOKMARK);
        if (value != null && value.length == 1) {
            wrapper.imageBookmark = value[0];
        }
        value = (String[]) paramMap.get(PARAM_SHOW_ARCHIVED);
        if (value != null && value.length == 1) {
            // The comparison ignores case, so "TRUE" and "True" both enable the flag. Any other
            // value leaves it false.
            wrapper.showArchived = value[0].equalsIgnoreCase("true"); //$NON-NLS-1$
        }
        value = (String[]) paramMap.get(PARAM_GET_CACHED);
        if (value != null && value.length == 1) {
            wrapper.getCached = value[0].equalsIgnoreCase("true"); //$NON-NLS-1$
        }
        // get the actual parameters
        wrapper.parameters = new HashMap<String, String>();
        Set set = paramMap.keySet();
        // Each key's first value is URL-decoded as UTF-8 before the reserved-name check. If
        // decoding throws UnsupportedEncodingException, that parameter is skipped and the loop
        // continues.
        for (Iterator iter = set.iterator(); iter.hasNext();) {
            try {
                String key = (String) iter.next();
                value = ((String[]) paramMap.get(key));
                String paramValue = value[0];
                paramValue = URLDecoder.decode(paramValue, "UTF-8"); //$NON-NLS-1$
                if (key.startsWith("__")) { //$NON-NLS-1$
                    continue;
                }
                wrapper.parameters.put(key, paramValue);
            }
            catch (UnsupportedEncodingException e) {
            }
        }
        return wrapper;
    }
    
    /**
     * Each helper looks the service up through getService on every call rather than caching it.
     */
    private IRepositoryItemService getItemService() {
        return ((IRepositoryItemService)getService(IRepositoryItemService.class));
    }

    private IInternalReportService getReportService() {
        return ((IInternalReportService)getService(IInternalReportService.class));
    }
    
    private IProcessServerService getProcessService() {
        return ((IProcessServerService)getService(IProcessServerService.class));
    }

    private IReportsContentService getReportsContentService() {
        return (IReportsContentService) getService(IReportsContentService.class);
    }

}
