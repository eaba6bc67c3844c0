package com.ibm.team.reports.service.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.eclipse.jetty.server.Server;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.model.ItemStore;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.internal.TeamServer;
import com.ibm.team.repository.service.internal.http.HttpServer;

/** The started server, shared by the tests of one run (the host keeps its state in one JVM). */
public final class TestServer {

	public static final String REST = "com.ibm.team.reports.common.internal.service.IReportRestService/"; //$NON-NLS-1$

	private static Server server;

	/** The status and body of one answer. */
	public static final class Answer {
		public final int status;
		public final String body;

		Answer(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private TestServer() {
	}

	public static synchronized String url() throws Exception {
		if (server == null) {
			File folder = Files.createTempDirectory("reports-test").toFile(); //$NON-NLS-1$
			System.setProperty("dw.folder", new File(folder, "dw").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
			System.setProperty("temp.folder", new File(folder, "temp").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
			System.setProperty("task.delay", "1"); //$NON-NLS-1$ //$NON-NLS-2$
			server = TeamServer.start(0);
		}
		return "http://localhost:" + HttpServer.port(server) + "/service/"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static <T> T service(Class<T> api) throws Exception {
		url();
		return api.cast(TeamServiceRegistry.INSTANCE.getService(api));
	}

	/** The project area that the start created. */
	public static IProjectArea projectArea() throws Exception {
		url();
		return (IProjectArea) ItemStore.INSTANCE.all(IProjectArea.ITEM_TYPE).get(0);
	}

	/** GET (body null) or POST (form body) of a path below /service/, as the given user (null: none). */
	public static Answer call(String path, String body, String user) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
		if (user != null) {
			connection.setRequestProperty("Authorization", "Basic " //$NON-NLS-1$ //$NON-NLS-2$
					+ Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
			in.close();
		}
		return new Answer(status, bytes.toString(StandardCharsets.UTF_8));
	}

	public static Answer get(String path) throws Exception {
		return call(path, null, null);
	}
}
