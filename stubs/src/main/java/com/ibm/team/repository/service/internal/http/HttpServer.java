// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal.http;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** The host's HTTP side: Jetty on localhost with the services at /service/*. */
public final class HttpServer {

	private HttpServer() {
	}

	/** Starts Jetty on localhost; port 0 takes a free port (see {@link #port(Server)}). */
	public static Server start(int port) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost"); //$NON-NLS-1$
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/"); //$NON-NLS-1$
		context.addServlet(new ServletHolder(new ServiceServlet()), "/service/*"); //$NON-NLS-1$
		server.setHandler(context);
		server.start();
		return server;
	}

	/** The port the server listens on. */
	public static int port(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static void stop(Server server) throws Exception {
		server.stop();
	}
}
