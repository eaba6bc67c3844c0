/*
 * HTTP GET endpoint that shows or exports a report. After a license check, it keeps only
 * single-valued request parameters and removes the reserved "__" ones, remembering their values.
 * It picks the report from a raw engine and path, a saved query, or a report UUID. For HTML with a
 * known report, it redirects to the report viewer module at the URL built by getAjaxModuleURL.
 * Otherwise the report engine writes the report in the requested format as a file download,
 * wrapped in a report job when a descriptor exists.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.internal.dto.ReportQueryDescriptorDTO;
import com.ibm.team.reports.common.internal.service.IReportRestService;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to render a report based on a query or a report.
 *
 */
public class ReportViewerService extends TeamRawService implements IReportViewerService {

	private static final long serialVersionUID = 1L;

	private static final String PARAM_PROJECT_AREA_UUID = "__projectAreaUUID"; //$NON-NLS-1$
	
	private static final String PARAM_QUERY_UUID = "__queryUUID"; //$NON-NLS-1$

	private static final String PARAM_OWNER_UUID = "__ownerUUID"; //$NON-NLS-1$

	private static final String PARAM_FORMAT = "__format"; //$NON-NLS-1$

	private static final String PARAM_SHOW_ARCHIVED = "__showArchived"; //$NON-NLS-1$

	private static final String PARAM_GET_CACHED = "__getCached"; //$NON-NLS-1$
	
	/**
	 * Without the display license, a 500 error is sent before any parameters are read.
	 */
	public void perform_GET(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			getLicenseService().assertLicense("com.ibm.team.reports.service.report.display"); //$NON-NLS-1$
		} catch (LicenseNotGrantedException e) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}

		PrintWriter writer = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8")); //$NON-NLS-1$
    	
		// obtain the parameters
		Map<String, String[]> params = new HashMap<String, String[]>(req.getParameterMap());
		// Parameters with several values, or none, are dropped. For example, "a=1&a=2" leaves no
		// entry for a.
		Map<String, String> parameters = new HashMap<String, String>(params.size());
		Iterator<Map.Entry<String, String[]>> iter = params.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String[]> entry = iter.next();
			String key = entry.getKey();
			String[] value = entry.getValue();
			if (value != null && value.length == 1) {
				parameters.put(key, value[0]);
			}
		}
		// extract system parameters
		String projectAreaUUID = null;
		// Each reserved value is removed from the map so that only real report parameters remain
		// for the engine or the viewer URL.
		if (parameters.containsKey(PARAM_PROJECT_AREA_UUID)) {
			projectAreaUUID = parameters.get(PARAM_PROJECT_AREA_UUID);
			parameters.remove(PARAM_PROJECT_AREA_UUID);
		}
		String reportUUID = null;
		if (parameters.containsKey("__reportUUID")) { //$NON-NLS-1$
			reportUUID = parameters.get("__reportUUID"); //$NON-NLS-1$
			parameters.remove("__reportUUID"); //$NON-NLS-1$
		}
		String queryUUID = null;
		if (parameters.containsKey(PARAM_QUERY_UUID)) {
			queryUUID = parameters.get(PARAM_QUERY_UUID);
			parameters.remove(PARAM_QUERY_UUID);
		}
		// The owner UUID is removed without being used.
		if (parameters.containsKey(PARAM_OWNER_UUID)) {
			parameters.remove(PARAM_OWNER_UUID);
		}
		String format = "html"; //$NON-NLS-1$
		if (parameters.containsKey(PARAM_FORMAT)) {
			format = parameters.remove(PARAM_FORMAT);
		}
		boolean showArchived = false;
		if (parameters.containsKey(PARAM_SHOW_ARCHIVED)) {
			// Only the exact lowercase string "true" turns the flag on.
			showArchived = "true".equals(parameters.get(PARAM_SHOW_ARCHIVED)); //$NON-NLS-1$
			parameters.remove(PARAM_SHOW_ARCHIVED);
		}
		boolean getCached = false;
		if (parameters.containsKey(PARAM_GET_CACHED)) {
			getCached = "true".equals(parameters.get(PARAM_GET_CACHED)); //$NON-NLS-1$
			parameters.remove(PARAM_GET_CACHED);
		}
		// handle report engine and path
		String reportEngine = null;
		if (parameters.containsKey("__reportEngine")) { //$NON-NLS-1$
			reportEngine = parameters.get("__reportEngine"); //$NON-NLS-1$
			parameters.remove("__reportEngine"); //$NON-NLS-1$
		}
		String reportPath = null;
		if (parameters.containsKey("__reportPath")) { //$NON-NLS-1$
			reportPath = parameters.get("__reportPath"); //$NON-NLS-1$
			parameters.remove("__reportPath"); //$NON-NLS-1$
		}

		// set the content type
    	resp.setContentType(getContentType(format));

		try {
			IReportDescriptor reportDescriptor;
			// When both the engine and the path are non-empty, no descriptor is fetched. Rendering
			// then goes through the engine chosen by reportEngine, and that branch is taken even
			// for the html format.
			if (reportEngine != null && reportEngine.length() > 0 && reportPath != null && reportPath.length() > 0) { // raw report definition
				reportDescriptor = null;
			}
			else if (queryUUID != null && queryUUID.length() > 0) { // saved query
				// get the query descriptor
				IReportRestService.ParamsGetQueryDescriptor p = new IReportRestService.ParamsGetQueryDescriptor();
				p.queryUUID = queryUUID;
				ReportQueryDescriptorDTO queryDTO = getReportRestService().getQueryDescriptor(p);
				// The query is deleted only when it sits in temporary storage. This happens after
				// its descriptor has been fetched, so queryDTO remains usable.
				IReportRestService.ParamsDeleteQueryDescriptor q = new IReportRestService.ParamsDeleteQueryDescriptor();
				q.queryUUID = queryUUID;
				q.onlyIfInTempStorage = true;
				// delete the query if it was temporary
				getReportRestService().postDeleteQueryDescriptor(q);
				// For non-HTML output, query parameters are added only where the request did not
				// set the name, so request values win. Names and values are paired by position and
				// pairing stops at the shorter list: names [a, b] with values [1] add only a=1.
				if (!"html".equals(format)) { //$NON-NLS-1$
                	// merge query parameters and report parameters
					Iterator<String> i = queryDTO.getParameterNames().iterator();
					Iterator<String> j = queryDTO.getParameterValues().iterator();
					while (i.hasNext() && j.hasNext()) {
						String parameterName = i.next();
						String parameterValue = j.next();
						if (!parameters.containsKey(parameterName)) {
							parameters.put(parameterName, parameterValue);
						}
					}
				}
				reportDescriptor = getReportService().fetchReportDescriptor(projectAreaUUID, queryDTO.getReportUUID());
			}
			else {
				reportDescriptor = getReportService().fetchReportDescriptor(projectAreaUUID, reportUUID);
			}
			
			// HTML with a descriptor is answered with a redirect, so no report is rendered in this
			// request.
			if ("html".equals(format) && reportDescriptor != null) { //$NON-NLS-1$
				// determine the project area to use for the viewer
				IProjectArea projectArea = (IProjectArea) getItemService().fetchItem(reportDescriptor.getProjectArea(), IRepositoryItemService.COMPLETE);
				// delegate to AJAX module
				String ajaxModuleURL = getAjaxModuleURL(req.getRequestURL().toString(), projectArea, reportUUID, queryUUID, showArchived, getCached, parameters);
				resp.sendRedirect(ajaxModuleURL);
			}
			else {
				// deal with resources
				String urlPrefix = "../"; //$NON-NLS-1$

				// set the http response headers
				resp.setHeader("Content-disposition", "attachment; filename=\"Report." + format + "\""); // force download //$NON-NLS-1$ //$NON-NLS-2$
				resp.setHeader("Pragma", ""); //$NON-NLS-1$ //$NON-NLS-2$
				resp.setHeader("Cache-Control", ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (reportDescriptor != null) {
					// The job brackets the rendering and is finished in the finally block, even
					// when rendering fails.
					ReportJob job = getReportService().startReportJob(reportDescriptor, Messages.getString("InternalReportService.7"), getCurrentUserId());  //$NON-NLS-1$
					try {
						getReportService().getReportEngine(reportDescriptor).rawRenderReport(reportDescriptor, format, parameters, showArchived, urlPrefix, req, resp, job);
					}
					finally {
						getReportService().finishReportJob(job);
					}
				}
				else {
					// Raw definitions use the engine looked up by treating reportEngine as a file
					// extension, and run without a descriptor or a job.
					getReportService().getReportEngineFromFileExtension(reportEngine).rawRenderReport(null, format, parameters, showArchived, urlPrefix, req, resp, null);
				}
			}
		}
		catch (Exception e) {
			// The attachment header is cleared so that the error page is not offered as a
			// download.
			resp.setHeader("Content-disposition", ""); //$NON-NLS-1$ //$NON-NLS-2$
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		finally {
			writer.close();
		}
    }

	/**
	 * Builds the viewer URL as prefix, module id, project area UUID, query UUID or "undef", report
	 * UUID or "undef", then showArchived and getCached, followed by the remaining parameters as a
	 * query string. For example, a request URL
	 * "X/service/com.ibm.team.reports.service.internal.IReportViewerService" gives the prefix
	 * "X/_ajax-modules/". With no query, report R, project area P and both flags false, the path
	 * is "X/_ajax-modules/com.ibm.team.reports.web.reportViewer/P/undef/R/false/false".
	 */
	private String getAjaxModuleURL(String requestURL, IProjectArea projectArea, String reportUUID, String queryUUID, boolean showArchived, boolean getCached, Map<String, String> parameters) throws UnsupportedEncodingException {
		String ajaxModulePrefix = "/jazz/_ajax-modules/"; //$NON-NLS-1$
		int index = requestURL.indexOf("service/com.ibm.team.reports.service.internal.IReportViewerService"); //$NON-NLS-1$
		// If the request URL does not contain the service path, the fixed prefix
		// "/jazz/_ajax-modules/" is used.
		if (index != -1) {
	    	ajaxModulePrefix = requestURL.substring(0, index) + "_ajax-modules/"; //$NON-NLS-1$
		}
		char pathSeparator = '/';
		String ajaxModuleID = "com.ibm.team.reports.web.reportViewer"; //$NON-NLS-1$
		String encoding = "UTF-8"; //$NON-NLS-1$
		String notSpecified = "undef"; //$NON-NLS-1$

		StringBuffer ajaxModuleURL = new StringBuffer(ajaxModulePrefix);
		ajaxModuleURL.append(ajaxModuleID);

		ajaxModuleURL.append(pathSeparator);
		ajaxModuleURL.append(URLEncoder.encode(projectArea.getItemId().getUuidValue(), encoding));
		ajaxModuleURL.append(pathSeparator);
		if (queryUUID != null) {
			ajaxModuleURL.append(URLEncoder.encode(queryUUID, encoding));
		}
		else {
			ajaxModuleURL.append(notSpecified);
		}
		ajaxModuleURL.append(pathSeparator);
		if (reportUUID != null) {
			ajaxModuleURL.append(URLEncoder.encode(reportUUID, encoding));
		}
		else {
			ajaxModuleURL.append(notSpecified);
		}
		ajaxModuleURL.append(pathSeparator);
		ajaxModuleURL.append(showArchived);
		ajaxModuleURL.append(pathSeparator);
		ajaxModuleURL.append(getCached);

		boolean first = true;
		Iterator<Map.Entry<String, String>> iter = parameters.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String parameterName = entry.getKey();
			String parameterValue = entry.getValue();
			// The first parameter is preceded by '?' and each later one by '&'. Names and values
			// are passed through Util.utf8Encode, while the UUID path segments use URLEncoder.
			if (first) {
				first = false;
				ajaxModuleURL.append('?');
			}
			else {
				ajaxModuleURL.append('&');
			}
			ajaxModuleURL.append(Util.utf8Encode(parameterName));
			ajaxModuleURL.append('=');
			ajaxModuleURL.append(Util.utf8Encode(parameterValue));
		}

		return ajaxModuleURL.toString();
	}

	/**
	 * Maps the format name to a MIME type. An unknown or null format falls back to text/html.
	 */
	protected String getContentType(String format) {
		if ("pdf".equals(format)) { //$NON-NLS-1$
			return "application/pdf"; //$NON-NLS-1$
		}
		else if ("xls".equals(format)) { //$NON-NLS-1$
			return "application/vnd.ms-excel"; //$NON-NLS-1$
		}
		else if ("doc".equals(format)) { //$NON-NLS-1$
			return "application/ms-word"; //$NON-NLS-1$
		}
		else if ("ps".equals(format)) { //$NON-NLS-1$
			return "application/postscript"; //$NON-NLS-1$
		}
		else if ("ppt".equals(format)) { //$NON-NLS-1$
			return "application/vnd.ms-powerpoint"; //$NON-NLS-1$
		}
		else if ("xslfo".equals(format)) { //$NON-NLS-1$
			return "application/xml"; //$NON-NLS-1$
		}
		// default format is html
		return "text/html"; //$NON-NLS-1$
	}

	private IRepositoryItemService getItemService() {
        return ((IRepositoryItemService)getService(IRepositoryItemService.class));
    }

    private IInternalReportService getReportService() {
        return ((IInternalReportService)getService(IInternalReportService.class));
    }

	private IReportRestService getReportRestService() {
		return (IReportRestService) getService(IReportRestService.class);
	}

	private ILicenseService getLicenseService() {
        return ((ILicenseService) getService(ILicenseService.class));
    }

    /**
     * Only the user id property is fetched for the authenticated contributor.
     */
    private String getCurrentUserId() throws TeamRepositoryException {
        IContributorHandle contributorHandle = getAuthenticatedContributor();
        IContributor contributor = (IContributor) getItemService().fetchItem(contributorHandle, new String[] { IContributor.USERID_PROPERTY });
        return contributor.getUserId();
    }
}
