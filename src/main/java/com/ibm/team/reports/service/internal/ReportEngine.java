/*
 * Runs BIRT report designs for the reports service. Each instance makes sure the shared BIRT
 * platform is started, then builds its own engine with an HTML emitter setup and a resource
 * locator. It hands out parameter-definition and run-and-render tasks for designs opened from
 * streams. Resources that a design references are looked up by file name in the bound report
 * descriptor's contents and streamed from the content service through a custom URL. All engine
 * calls lock the instance, and destroy() must be the last call.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.reports.service.internal.util.Constants;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Level;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLActionHandler;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ModuleHandle;

/**
 * Wraps one BIRT IReportEngine for each instance, released by destroy(). The BIRT Platform itself
 * is started at most once per class loader, through the static init().
 */
public class ReportEngine {

    /**
     * Guarded by the class lock in init(); once true, later engines skip the graphics probe and
     * platform startup.
     */
    private static boolean inited = false;

    private final IContentService service;

    private final IReportDescriptor report;

    private final IReportEngine engine;

    /**
     * With no report and no content service bound, the resource locator returns null for every
     * resource.
     */
    public ReportEngine() {
        this(null, null);
    }

    public ReportEngine(IContentService service, IReportDescriptor report) {
        this.service = service;
        this.report = report;
        // Must run before Platform.createFactoryObject, because the engine factory can only be
        // created once the platform has started.
        init();
        EngineConfig config = createEngineConfig();
        config.setResourceLocator(new ResourceLocator());
        IReportEngineFactory factory = (IReportEngineFactory) Platform
                .createFactoryObject("org.eclipse.birt.report.engine.ReportEngineFactory"); //$NON-NLS-1$
        engine = factory.createReportEngine(config);
        // Turns engine logging off after creation, alongside the OFF log level already set in the
        // config.
        engine.changeLogLevel(Level.OFF);
    }

    /**
     * Only the first locale in the enumeration is used, so [fr, en] gives a French task. An empty
     * enumeration leaves the task's default locale.
     */
    public synchronized IGetParameterDefinitionTask createGetParameterDefinitionTask(IReportRunnable design, Enumeration<Locale> locales) {
        IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(design);
        if (locales.hasMoreElements()) {
            task.setLocale(locales.nextElement());
        }
        return task;
    }

    public synchronized IRunAndRenderTask createRunAndRenderTask(IReportRunnable design, Enumeration<Locale> locales) {
        IRunAndRenderTask task = engine.createRunAndRenderTask(design);
        if (locales.hasMoreElements()) {
            task.setLocale(locales.nextElement());
        }
        return task;
    }

    public synchronized IReportRunnable openReportDesign(InputStream reportStream) throws EngineException {
        return engine.openReportDesign(reportStream);
    }

    /** Releases the engine; the instance is not used afterwards. */
    public synchronized void destroy() {
        engine.destroy();
    }

    /**
     * Static and synchronized, so constructors running at the same time start the platform once.
     */
    private static synchronized void init() {
        if (inited) {
            return;
        }
        // Set before the startup attempt, so a failed startup is logged once and never retried.
        inited = true;
        // Touch the graphics stack early so missing native support gets logged
        try {
            // Creating a 1x1 image and its graphics forces the native graphics libraries to load.
            // An UnsatisfiedLinkError or any other Error is logged, and startup still goes on.
            BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            bi.getGraphics();
        } catch (UnsatisfiedLinkError e) {
            Constants.LOG.error(Messages.getString("ReportEngine.1"), e); //$NON-NLS-1$
        } catch (Error e) {
            Constants.LOG.error(Messages.getString("ReportEngine.2"), e); //$NON-NLS-1$
        }
        // Startup uses its own fresh config, separate from the one each engine is built with.
        EngineConfig config = createEngineConfig();
        try {
            Platform.startup(config);
        } catch (BirtException e) {
            Constants.LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Shared by platform startup and each engine. It sets logging off, an empty engine home, and
     * an "html" emitter that uses HTMLActionHandler and HTMLServerImageHandler.
     */
    private static EngineConfig createEngineConfig() {
        EngineConfig config = new EngineConfig();
        config.setLogConfig(null, Level.OFF);
        config.setEngineHome(""); //$NON-NLS-1$
        HTMLRenderOption renderOption = new HTMLRenderOption();
        renderOption.setActionHandler(new HTMLActionHandler());
        renderOption.setImageHandler(new HTMLServerImageHandler());
        config.getEmitterConfigs().put("html", renderOption); //$NON-NLS-1$
        return config;
    }

    /**
     * Non-static inner class, so it reads the enclosing instance's report and service fields.
     */
    private class ResourceLocator implements IResourceLocator {

        /**
         * The application context is ignored; lookup depends only on the file name.
         */
        public URL findResource(ModuleHandle moduleHandle, String fileName, int type, @SuppressWarnings("rawtypes") java.util.Map appContext) {
            return findResource(moduleHandle, fileName, type);
        }

        public URL findResource(final ModuleHandle moduleHandle, final String fileName, int type) {
            // Without a bound report no resource can be found, so BIRT receives null.
            if (report == null) {
                return null;
            }
            try {
                // Builds a "jazzcontent" URL with an empty host, port -1 and the file name as the
                // path. Because it carries its own handler, no protocol handler has to be
                // registered. Content is only fetched when getInputStream is called.
                return new URL("jazzcontent", //$NON-NLS-1$
                        "", //$NON-NLS-1$
                        -1,
                        fileName,
                        new URLStreamHandler() {
                            @Override
                            protected URLConnection openConnection(URL u) throws IOException {
                                return new URLConnection(u) {
                                    @Override
                                    public void connect() throws IOException {
                                        // Nothing to do
                                    }

                                    @Override
                                    public InputStream getInputStream() throws IOException {
                                        try {
                                            // The design's file name is the key into the report's
                                            // contents map; a missing entry becomes an
                                            // IOException.
                                            IContent content = report.getContents().get(fileName);
                                            if (content == null) {
                                                throw new IOException(Messages.getString("Util.1")); //$NON-NLS-1$
                                            }
                                            return service.get(content.getContentId().getUuidValue()).getInputStream();
                                        } catch (TeamRepositoryException e) {
                                            // getInputStream may only throw IOException, so the
                                            // repository error is converted, keeping its message.
                                            throw new IOException(e.getMessage());
                                        }
                                    }
                                };
                            }
                        });
            } catch (Exception e) {
                // Any failure while building the URL is logged, and BIRT gets null as if the
                // resource were absent.
                Constants.LOG.error(e.getMessage(), e);
                return null;
            }
        }
    };
}
