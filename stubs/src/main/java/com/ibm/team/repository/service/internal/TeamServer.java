// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.jetty.server.Server;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

import com.ibm.team.datawarehouse.common.service.IDataWarehouseService;
import com.ibm.team.datawarehouse.service.IDataWarehouseAdminService;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.ISnapshotExtensionService;
import com.ibm.team.datawarehouse.service.ITransactionRunner;
import com.ibm.team.datawarehouse.service.internal.DataWarehouseService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.internal.LinkService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.service.ProcessServerService;
import com.ibm.team.process.internal.service.ProcessSetup;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.reports.common.internal.ReportsPackage;
import com.ibm.team.reports.common.internal.service.IReportRestService;
import com.ibm.team.reports.common.service.IReportImageService;
import com.ibm.team.reports.common.service.IReportService;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.reports.service.IVariableResolverService;
import com.ibm.team.reports.service.internal.IReportArtifactDownloadService;
import com.ibm.team.reports.service.internal.IReportResourceService;
import com.ibm.team.reports.service.internal.IReportViewerService;
import com.ibm.team.reports.service.internal.IReportsContentService;
import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.reports.service.internal.InternalReportStorageService;
import com.ibm.team.reports.service.internal.ReportArtifactDownloadService;
import com.ibm.team.reports.service.internal.ReportImageService;
import com.ibm.team.reports.service.internal.ReportJobCleanupTask;
import com.ibm.team.reports.service.internal.ReportResourceService;
import com.ibm.team.reports.service.internal.ReportRestService;
import com.ibm.team.reports.service.internal.ReportService;
import com.ibm.team.reports.service.internal.ReportServiceTask;
import com.ibm.team.reports.service.internal.ReportViewerService;
import com.ibm.team.reports.service.internal.ReportsContentService;
import com.ibm.team.reports.service.internal.ReportsInitializer;
import com.ibm.team.reports.service.internal.ReportsVariableResolverService;
import com.ibm.team.reports.service.internal.process.ReportsProjectParticipant;
import com.ibm.team.reports.service.internal.snapshot.IReportsSnapshotService;
import com.ibm.team.reports.service.internal.snapshot.ReportsSnapshotExtensionService;
import com.ibm.team.reports.service.internal.snapshot.ReportsSnapshotService;
import com.ibm.team.reports.service.internal.snapshot.ReportsTableDescriptorFactory;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.IWebUIInitializer;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.http.HttpServer;

/**
 * The host's part of the start: starts the BIRT platform (and with it the extension registry), installs
 * the plug-in's bundle, creates and registers the host's services, the reports services and the
 * project set-up participant, creates and initialises one project area with one team area, runs the
 * scheduled tasks, and serves them over HTTP on localhost.
 * Settings (System properties): http.port (9080), project.area, team.area, task.delay (seconds between
 * two runs of the scheduled tasks, 60), plus those of each service.
 */
public final class TeamServer {

	private TeamServer() {
	}

	/** Starts everything; port 0 takes a free port. */
	public static Server start(int port) throws Exception {
		Platform.startup(new EngineConfig());
		ReportsPackage.eINSTANCE.getName();
		IContributor.ITEM_TYPE.getName();
		IProjectArea.ITEM_TYPE.getName();
		TeamServiceRegistry registry = TeamServiceRegistry.INSTANCE;
		registry.registerService(IRepositoryItemService.class, new RepositoryItemService());
		registry.registerService(IServerQueryService.class, new ServerQueryService());
		registry.registerService(IQueryService.class, new QueryService());
		registry.registerService(IContentService.class, new ContentService());
		registry.registerService(ILicenseService.class, new LicenseService());
		registry.registerService(IPermissionService.class, new PermissionService());
		registry.registerService(IChangeEventService.class, new ChangeEventService());
		registry.registerService(ICounterService.class, new CounterService());
		registry.registerService(IServerDescriptionService.class, new ServerDescriptionService());
		registry.registerService(IProcessServerService.class, new ProcessServerService());
		registry.registerService(ILinkService.class, new LinkService());
		DataWarehouseService dataWarehouse = new DataWarehouseService();
		registry.registerService(IInternalDataWarehouseService.class, dataWarehouse);
		registry.registerService(IDataWarehouseService.class, dataWarehouse);
		registry.registerService(IDataWarehouseAdminService.class, dataWarehouse);
		registry.registerService(ITransactionRunner.class, dataWarehouse);

		ReportsSnapshotExtensionService snapshotExtension = new ReportsSnapshotExtensionService();
		Object[][] services = {
				{ IInternalReportStorageService.class, new InternalReportStorageService() },
				{ IInternalReportService.class, new InternalReportService() },
				{ IReportService.class, new ReportService() },
				{ IReportRestService.class, new ReportRestService() },
				{ IReportViewerService.class, new ReportViewerService() },
				{ IReportImageService.class, new ReportImageService() },
				{ IReportResourceService.class, new ReportResourceService() },
				{ IReportArtifactDownloadService.class, new ReportArtifactDownloadService() },
				{ IReportsContentService.class, new ReportsContentService() },
				{ IVariableResolverService.class, new ReportsVariableResolverService() },
				{ IReportsSnapshotService.class, new ReportsSnapshotService() },
				{ ISnapshotExtensionService.class, snapshotExtension },
				{ IWebUIInitializer.class, new ReportsInitializer() } };
		for (Object[] service : services) {
			registry.registerService((Class<?>) service[0], service[1]);
		}
		for (Object[] service : services) {
			((AbstractService) service[1]).activateService();
		}
		installPlugin(new File(((IInternalReportService) registry.getService(IInternalReportService.class)).getTempFolder(), "osgi")); //$NON-NLS-1$
		ReportsProjectParticipant setUpProject = new ReportsProjectParticipant();
		setUpProject.activateService();
		ProcessServerService.addParticipant(ProcessSetup.INITIALIZE_PROJECT_AREA, setUpProject,
				ProcessSetup.followupAction(ProcessSetup.INITIALIZE_PROJECT_AREA, "com.ibm.team.reports.service.setUpProject")); //$NON-NLS-1$
		dataWarehouse.addSnapshot(IReportsSnapshotService.SNAPSHOT_NAME, snapshotExtension, new ReportsTableDescriptorFactory());

		IProjectArea projectArea = ProcessSetup.createProjectArea(System.getProperty("project.area", "Reports Project")); //$NON-NLS-1$ //$NON-NLS-2$
		ITeamArea teamArea = ProcessSetup.createTeamArea(projectArea, System.getProperty("team.area", "Reports Team")); //$NON-NLS-1$ //$NON-NLS-2$
		ProcessSetup.initializeProjectArea(projectArea);
		schedule(Integer.getInteger("task.delay", 60).intValue()); //$NON-NLS-1$
		System.out.println("Project area " + projectArea.getName() + ": " + projectArea.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("Team area " + teamArea.getName() + ": " + teamArea.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		return HttpServer.start(port);
	}

	/**
	 * Installs and resolves the plug-in (the folder that holds plugin.xml) in an OSGi framework, without
	 * starting it, so that Platform.getBundle finds its entries; BIRT's extension registry stays. Its
	 * classes are those of the class path (all loading is delegated), not a second copy.
	 */
	private static void installPlugin(File storage) throws Exception {
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, storage.getPath(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
				Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK,
				Constants.FRAMEWORK_BOOTDELEGATION, "*", //$NON-NLS-1$
				Constants.FRAMEWORK_SYSTEMCAPABILITIES_EXTRA, "osgi.ee; osgi.ee=\"JavaSE\"; version:List<Version>=\"1.8, 17\"")); //$NON-NLS-1$
		framework.start();
		URL plugin = new URL(TeamServer.class.getResource("/plugin.xml"), "."); //$NON-NLS-1$ //$NON-NLS-2$
		Bundle bundle = framework.getBundleContext().installBundle("reference:" + plugin); //$NON-NLS-1$
		framework.adapt(FrameworkWiring.class).resolveBundles(List.of(bundle));
		InternalPlatform.getDefault().start(framework.getBundleContext());
	}

	/** Runs the scheduled tasks again and again, the given number of seconds apart, on a daemon thread. */
	private static void schedule(int delay) {
		ReportJobCleanupTask cleanup = new ReportJobCleanupTask();
		cleanup.activateService();
		ReportServiceTask service = new ReportServiceTask();
		service.activateService();
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
			Thread thread = new Thread(task, "Scheduled tasks"); //$NON-NLS-1$
			thread.setDaemon(true);
			return thread;
		});
		scheduler.scheduleWithFixedDelay(() -> {
			try {
				cleanup.run();
				service.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, delay, delay, TimeUnit.SECONDS);
	}

	public static void main(String[] args) throws Exception {
		Server server = start(Integer.getInteger("http.port", 9080)); //$NON-NLS-1$
		System.out.println("Serving on http://localhost:" + HttpServer.port(server) + "/service/"); //$NON-NLS-1$ //$NON-NLS-2$
		server.join();
	}
}
