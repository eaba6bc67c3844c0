/*
 * Runs BIRT report designs for the reports service. Each public operation builds its own
 * ReportEngine over the content service and opens the design through open(), which turns design
 * errors into ReportContentsInvalidException; the engine is destroyed in a finally block.
 * Parameter queries use an IGetParameterDefinitionTask from createParameterTask(), which holds the
 * engine until close(task) releases both. Rendering goes through run(), which gives the task an
 * application context from createAppContext(), converts text parameter values with
 * setParameterValues(), and fails on the first engine error. renderHtml() buffers HTML output in
 * memory, while rawRenderReport() streams any format to the HTTP response.
 */
package com.ibm.team.reports.service.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterGroupDefn;
import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.eclipse.birt.report.engine.api.ReportParameterConverter;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;

import com.ibm.team.datawarehouse.service.IDataWarehouseAdminService;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.dto.IReportBaseParameter;
import com.ibm.team.reports.common.dto.IReportEngineDescriptor;
import com.ibm.team.reports.common.dto.IReportParameter;
import com.ibm.team.reports.common.dto.IReportParameterGroup;
import com.ibm.team.reports.common.dto.IReportParameterGroupValues;
import com.ibm.team.reports.common.dto.IReportParameterValues;
import com.ibm.team.reports.common.service.ReportContentsInvalidException;
import com.ibm.team.reports.service.AbstractReportEngineService;
import com.ibm.team.reports.service.IReportJobProgressMonitor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

/**
 * The report engine for BIRT designs (rptdesign): reads their parameters and value lists and renders
 * them through {@link ReportEngine}, with the services that the reports data driver reads in the
 * application context.
 */
public class BirtReportEngineService extends AbstractReportEngineService {

	/**
	 * Reported as this engine's file extension by getReportEngineDescriptor().
	 */
	private static final String FILE_EXTENSION = "rptdesign"; //$NON-NLS-1$

	/** The id of the reports data driver (plugin.xml); designs whose data come only from it can be cached. */
	private static final String DATA_SOURCE_ID = "com.ibm.team.reports.oda"; //$NON-NLS-1$

	/**
	 * A fresh descriptor on each call, named "BIRT", with the rptdesign extension.
	 */
	@Override
	public IReportEngineDescriptor getReportEngineDescriptor() {
		IReportEngineDescriptor descriptor = createReportEngineDescriptor();
		descriptor.setName("BIRT"); //$NON-NLS-1$
		descriptor.setFileExtension(FILE_EXTENSION);
		return descriptor;
	}

	@Override
	public IReportBaseParameter[] getParameters(IReportDescriptor reportDescriptor) throws TeamRepositoryException {
		// Definitions are always read with showArchived false.
		IGetParameterDefinitionTask task = createParameterTask(reportDescriptor, false);
		try {
			List<IReportBaseParameter> parameters = new ArrayList<IReportBaseParameter>();
			// With true, groups come back as IParameterGroupDefn entries holding their members;
			// every other top-level entry is cast to a scalar parameter, and the design's order is
			// kept.
			for (Object definition : task.getParameterDefns(true)) {
				if (definition instanceof IParameterGroupDefn) {
					IParameterGroupDefn groupDefinition = (IParameterGroupDefn) definition;
					IReportParameterGroup group = createReportParameterGroup();
					group.setName(groupDefinition.getName());
					group.setLabel(label(groupDefinition));
					for (Object content : groupDefinition.getContents()) {
						// Group members are cast to scalar definitions too.
						group.getParameters().add(createParameter(task, (IScalarParameterDefn) content));
					}
					parameters.add(group);
				} else {
					parameters.add(createParameter(task, (IScalarParameterDefn) definition));
				}
			}
			return parameters.toArray(new IReportBaseParameter[parameters.size()]);
		} finally {
			// Releases both the task and its engine, even when reading a definition fails.
			close(task);
		}
	}

	@Override
	public IReportParameterValues getParameterValues(IReportDescriptor reportDescriptor, String parameterName, boolean showArchived, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException {
		// No filter and no preset values, so every choice of the list is returned.
		return getParameterValuesWithFilter(reportDescriptor, parameterName, showArchived, null, null, progressMonitor);
	}

	@Override
	public IReportParameterValues getParameterValuesWithFilter(IReportDescriptor reportDescriptor, String parameterName, boolean showArchived, String filter, Map<String, String> parameters, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException {
		IGetParameterDefinitionTask task = createParameterTask(reportDescriptor, showArchived);
		try {
			if (parameters != null) {
				// The other parameters' values are set on the task, parsed by their design data
				// types, before the selection list is read from it.
				setParameterValues(task, parameters);
			}
			return createValues(task, parameterName, filter);
		} finally {
			close(task);
		}
	}

	@Override
	public IReportParameterGroupValues getParameterGroupValues(IReportDescriptor reportDescriptor, String groupName, boolean showArchived, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException {
		IGetParameterDefinitionTask task = createParameterTask(reportDescriptor, showArchived);
		try {
			// A missing name gives null, which fails the check below just as a scalar parameter
			// name does.
			IParameterDefnBase definition = task.getParameterDefn(groupName);
			if (!(definition instanceof IParameterGroupDefn)) {
				throw new TeamRepositoryException("No parameter group " + groupName); //$NON-NLS-1$
			}
			IReportParameterGroupValues groupValues = createReportParameterGroupValues();
			groupValues.setGroupName(groupName);
			for (Object content : ((IParameterGroupDefn) definition).getContents()) {
				// Members are listed unfiltered; a member that isn't a scalar parameter makes
				// createValues throw.
				groupValues.getParameters().add(createValues(task, ((IParameterDefnBase) content).getName(), null));
			}
			return groupValues;
		} finally {
			close(task);
		}
	}

	@Override
	public String getRenderedReport(IReportDescriptor reportDescriptor, Map<String, String> parameters, boolean showArchived, boolean rcpCall, String urlPrefix, String serverURL, String requestId, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException {
		// The engine serves this one call and is destroyed in the finally block, even when opening
		// or rendering fails.
		ReportEngine engine = createEngine(reportDescriptor);
		try {
			IReportRunnable design = open(engine, openReportDesign(reportDescriptor));
			return renderHtml(engine, design, reportDescriptor.getProjectArea(), parameters, showArchived, urlPrefix, progressMonitor);
		} finally {
			engine.destroy();
		}
	}

	@Override
	public String getRenderedReportFromBundle(String bundleSymbolicName, String path, Map<String, String> reportParameters, boolean showArchived, String urlPrefix, String serverURL, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException {
		// There is no descriptor here, and renderHtml gets no project area, so the application
		// context carries NULL_PROJECT_AREA.
		ReportEngine engine = createEngine(null);
		try {
			IReportRunnable design = open(engine, openReportDesignFromBundle(bundleSymbolicName, path));
			return renderHtml(engine, design, null, reportParameters, showArchived, urlPrefix, progressMonitor);
		} finally {
			engine.destroy();
		}
	}

	@Override
	public void rawRenderReport(IReportDescriptor reportDescriptor, String format, Map<String, String> reportParameters, boolean showArchived, String urlPrefix, HttpServletRequest req, HttpServletResponse resp, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException {
		// Checked before an engine is created, so nothing needs destroying on this path.
		if (reportDescriptor == null) {
			throw new TeamRepositoryException("No report to render"); //$NON-NLS-1$
		}
		ReportEngine engine = createEngine(reportDescriptor);
		try {
			IReportRunnable design = open(engine, openReportDesign(reportDescriptor));
			RenderOption option = new RenderOption();
			// FORMAT_PS maps to BIRT's "postscript" output; every other format name is passed on
			// unchanged.
			option.setOutputFormat(FORMAT_PS.equals(format) ? "postscript" : format); //$NON-NLS-1$
			// Output goes straight to the response stream and is not buffered here; an IOException
			// from getting the stream is wrapped in TeamRepositoryException.
			option.setOutputStream(resp.getOutputStream());
			run(engine, design, reportDescriptor.getProjectArea(), reportParameters, showArchived, option, progressMonitor);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			engine.destroy();
		}
	}

	@Override
	public void processReportDescriptor(IReportDescriptor reportDescriptor, int flags) throws TeamRepositoryException {
		ReportEngine engine = createEngine(reportDescriptor);
		try {
			IReportRunnable design = open(engine, openReportDesign(reportDescriptor));
			// The design's sources are inspected only with COMPUTE_DATA_CACHING_FLAG; otherwise
			// opening the design only checks it for errors.
			if ((flags & COMPUTE_DATA_CACHING_FLAG) != 0) {
				List<?> dataSources = ((ReportDesignHandle) design.getDesignHandle()).getDataSources().getContents();
				// Caching needs at least one data source, and every source must be an ODA source
				// of the reports driver. No sources gives false, and one reports-driver source
				// next to any other source gives false too.
				boolean cachable = !dataSources.isEmpty();
				for (Object dataSource : dataSources) {
					cachable &= dataSource instanceof OdaDataSourceHandle && DATA_SOURCE_ID.equals(((OdaDataSourceHandle) dataSource).getExtensionID());
				}
				// Only the descriptor object is changed; it is not saved here.
				reportDescriptor.setDataCachingSupport(cachable);
			}
		} finally {
			engine.destroy();
		}
	}

	private ReportEngine createEngine(IReportDescriptor reportDescriptor) {
		// ReportEngine gets the content service and the descriptor, which is null for designs from
		// a bundle.
		return new ReportEngine((IContentService) getService(IContentService.class), reportDescriptor);
	}

	/** Opens a design; a design that does not open is invalid report contents. */
	private IReportRunnable open(ReportEngine engine, InputStream in) throws TeamRepositoryException {
		try {
			IReportRunnable design = engine.openReportDesign(in);
			// A design can open with errors listed on its handle; only the first one goes into the
			// exception message.
			if (!((ReportDesignHandle) design.getDesignHandle()).getErrorList().isEmpty()) {
				throw new ReportContentsInvalidException(((ReportDesignHandle) design.getDesignHandle()).getErrorList().get(0).toString());
			}
			return design;
		} catch (EngineException e) {
			// Engine failures keep their message and cause.
			throw new ReportContentsInvalidException(e.getMessage(), e);
		} finally {
			try {
				// The stream is closed on every path, success or failure.
				in.close();
			} catch (IOException e) {
				// already read
			}
		}
	}

	private IGetParameterDefinitionTask createParameterTask(IReportDescriptor reportDescriptor, boolean showArchived) throws TeamRepositoryException {
		ReportEngine engine = createEngine(reportDescriptor);
		try {
			// From here the engine belongs to the task: on success the caller releases both
			// through close(task).
			IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(open(engine, openReportDesign(reportDescriptor)), getClientLocales());
			task.setAppContext(createAppContext(reportDescriptor.getProjectArea(), showArchived));
			return task;
		} catch (TeamRepositoryException | RuntimeException e) {
			// On failure no task reaches the caller, so without this the engine would never be
			// destroyed.
			engine.destroy();
			throw e;
		}
	}

	/** Closes a parameter task and releases its engine, which serves that task alone. */
	private static void close(IGetParameterDefinitionTask task) {
		task.close();
		// The engine is reached through the task and destroyed only after the task is closed.
		task.getEngine().destroy();
	}

	private IReportParameter createParameter(IGetParameterDefinitionTask task, IScalarParameterDefn definition) {
		IReportParameter parameter = createReportParameter();
		parameter.setName(definition.getName());
		parameter.setLabel(label(definition));
		parameter.setType(definition.getDataType());
		// The default comes from the task and is stored as text, or null when the design gives
		// none.
		Object defaultValue = task.getDefaultValue(definition);
		parameter.setDefaultValue(defaultValue == null ? null : defaultValue.toString());
		parameter.setRequired(definition.isRequired());
		// True for any selection list type other than SELECTION_LIST_NONE.
		parameter.setHasValueList(definition.getSelectionListType() != IScalarParameterDefn.SELECTION_LIST_NONE);
		return parameter;
	}

	private static String label(IParameterDefnBase definition) {
		// The prompt text when the design gives one, else the parameter name.
		return definition.getPromptText() != null ? definition.getPromptText() : definition.getName();
	}

	/** The value list of one parameter; with a filter, only the choices whose label holds it. */
	private IReportParameterValues createValues(IGetParameterDefinitionTask task, String parameterName, String filter) throws TeamRepositoryException {
		// A missing name (null definition) and a group name both fail this check.
		if (!(task.getParameterDefn(parameterName) instanceof IScalarParameterDefn)) {
			throw new TeamRepositoryException("No parameter " + parameterName); //$NON-NLS-1$
		}
		IReportParameterValues values = createReportParameterValues();
		values.setParameterName(parameterName);
		// A parameter without a list gives null here, and so an empty result.
		Collection<?> choices = task.getSelectionList(parameterName);
		if (choices != null) {
			for (Object object : choices) {
				IParameterSelectionChoice choice = (IParameterSelectionChoice) object;
				String value = choice.getValue() == null ? null : choice.getValue().toString();
				// Without a label, the value text serves as the label.
				String label = choice.getLabel() != null ? choice.getLabel() : value;
				// Case-insensitive substring match in Locale.ROOT: filter "dev" keeps
				// "Development" but drops a choice whose label and value are both null.
				if (filter == null || (label != null && label.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT)))) {
					// Values and labels are added in pairs, so the two lists stay index-aligned.
					values.getValues().add(value);
					values.getLabels().add(label);
				}
			}
		}
		return values;
	}

	private String renderHtml(ReportEngine engine, IReportRunnable design, IProjectAreaHandle projectArea, Map<String, String> parameters, boolean showArchived, String urlPrefix, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException {
		// The whole rendered page is held in memory before it is returned as a string.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HTMLRenderOption option = new HTMLRenderOption();
		option.setOutputFormat("html"); //$NON-NLS-1$
		option.setOutputStream(out);
		// Embeddable output can be placed inside another page.
		option.setEmbeddable(true);
		option.setImageHandler(new HTMLServerImageHandler());
		// Images go to the report service's temp folder and are addressed under the images path of
		// IReportsContentService.
		option.setImageDirectory(getReportService().getTempFolder());
		// A null urlPrefix gives a relative URL starting with "service/".
		option.setBaseImageURL((urlPrefix == null ? "" : urlPrefix) + "service/" + IReportsContentService.class.getName() + "/images"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		run(engine, design, projectArea, parameters, showArchived, option, progressMonitor);
		try {
			return out.toString("UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private void run(ReportEngine engine, IReportRunnable design, IProjectAreaHandle projectArea, Map<String, String> parameters, boolean showArchived, RenderOption option, IReportJobProgressMonitor progressMonitor) throws TeamRepositoryException {
		// A new task for each run, closed in the finally block.
		final IRunAndRenderTask task = engine.createRunAndRenderTask(design, getClientLocales());
		try {
			task.setAppContext(createAppContext(projectArea, showArchived));
			if (parameters != null) {
				setParameterValues(task, parameters);
			}
			task.setRenderOption(option);
			if (progressMonitor != null) {
				// Registered before run(), so a cancel during the run reaches this task.
				progressMonitor.setCancelHelper(new IReportJobProgressMonitor.ICancelHelper() {
					@Override
					public void cancelJob() {
						task.cancel();
					}
				});
			}
			task.run();
			if (progressMonitor != null) {
				// The monitor is checked only after run() returns.
				progressMonitor.assertNotCancelled();
			}
			if (!task.getErrors().isEmpty()) {
				// Only the first engine error is reported, by its message.
				throw new TeamRepositoryException(((Throwable) task.getErrors().get(0)).getMessage());
			}
		} catch (EngineException e) {
			throw new TeamRepositoryException(e);
		} finally {
			task.close();
		}
	}

	/** Sets the values given as text on the design's parameters, each parsed as its data type. */
	private void setParameterValues(IEngineTask task, Map<String, String> parameters) {
		Enumeration<Locale> locales = getClientLocales();
		// The first client locale, or the JVM default when the client sends none.
		Locale locale = locales.hasMoreElements() ? locales.nextElement() : Locale.getDefault();
		ReportParameterConverter converter = new ReportParameterConverter(null, locale);
		Map<String, Object> values = new HashMap<String, Object>();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			int type = dataType(task, entry.getKey());
			// String and any parameters keep the text as given; other types are parsed, so for an
			// integer parameter "42" becomes a number before it is set.
			values.put(entry.getKey(), type == IScalarParameterDefn.TYPE_STRING || type == IScalarParameterDefn.TYPE_ANY ? entry.getValue() : converter.parse(entry.getValue(), type));
		}
		task.setParameterValues(values);
	}

	private static int dataType(IEngineTask task, String name) {
		// Looks the parameter up by name in the design; a name not found ends in TYPE_ANY below.
		ScalarParameterHandle handle = (ScalarParameterHandle) ((ReportDesignHandle) task.getReportRunnable().getDesignHandle()).findParameter(name);
		String type = handle == null ? null : handle.getDataType();
		// The index found here is returned as the type and compared by the caller with the
		// IScalarParameterDefn TYPE_ constants, so this order has to line up with them.
		String[] types = { "any", "string", "float", "decimal", "dateTime", "boolean", "integer", "date", "time" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		for (int i = 0; i < types.length; i++) {
			if (types[i].equals(type)) {
				return i;
			}
		}
		// A missing or unknown type falls back to TYPE_ANY, so the value is passed on as text.
		return IScalarParameterDefn.TYPE_ANY;
	}

	/** The services and settings that the reports data driver (ServiceConnection) reads. */
	private Map<String, Object> createAppContext(IProjectAreaHandle projectArea, boolean showArchived) {
		Map<String, Object> context = new HashMap<String, Object>();
		// The keys are the ServiceConnection constants that the data driver looks up.
		context.put(ServiceConnection.DATAWAREHOUSE_SERVICE, getService(IInternalDataWarehouseService.class));
		context.put(ServiceConnection.DATAWAREHOUSE_ADMIN_SERVICE, getService(IDataWarehouseAdminService.class));
		context.put(ServiceConnection.REPORT_SERVICE, getReportService());
		// A null project area, as for a design from a bundle, is replaced by NULL_PROJECT_AREA.
		context.put(ServiceConnection.PROJECT_AREA, projectArea != null ? projectArea : IInternalReportService.NULL_PROJECT_AREA);
		context.put(ServiceConnection.SHOW_ARCHIVED, Boolean.valueOf(showArchived));
		return context;
	}
}
