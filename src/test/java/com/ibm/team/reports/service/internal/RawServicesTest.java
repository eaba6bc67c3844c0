/*
 * Tests the raw HTTP services of the reports component against the running test server, mostly
 * with real HttpURLConnection requests that carry optional Basic credentials. Rendering and the
 * viewer's redirect URL are also called directly, through the internal service and by reflection.
 * Each test makes a fresh report from a design resource through report(), which saves it with the
 * public service and fetches it back. reportQuery() turns that report into the project-area and
 * report parameters the services read. The artefact download test steers the service through
 * system properties and clears three of them in a finally block.
 */
package com.ibm.team.reports.service.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.service.IReportService;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IWebUIInitializer;

/** The raw HTTP services: viewer, image, resource upload, artefact download, report contents; and the web UI initializer. */
public class RawServicesTest {

	/**
	 * Prefix of the internal service names, which are used as paths below the server's service
	 * URL.
	 */
	private static final String INTERNAL = "com.ibm.team.reports.service.internal."; //$NON-NLS-1$

	/** A connection to a path below /service/, as the user (null: none); a POST when the body is given. */
	private static HttpURLConnection open(String path, String user, String contentType, byte[] body) throws Exception {
		// The path is appended to the server URL unchanged, so it holds the service name and any
		// query string.
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url() + path).openConnection();
		if (user != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (body != null) {
			// The body is written at once, so the request goes out when the caller first reads the
			// response code or stream.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType); //$NON-NLS-1$
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		return c;
	}

	private static byte[] bytes(HttpURLConnection c) throws Exception {
		// From status 400 up, getInputStream throws, so the error stream is read instead; it can
		// be null when the answer has no body, which gives an empty array.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? new byte[0] : in.readAllBytes();
		}
	}

	/** A report of the project area with the design of src/main/resources/reports/&lt;file&gt;, saved through the public service. */
	private static IReportDescriptor report(String file) throws Exception {
		IProjectArea pa = TestServer.projectArea();
		byte[] design;
		try (InputStream in = RawServicesTest.class.getResourceAsStream("/reports/" + file)) { //$NON-NLS-1$
			design = in.readAllBytes();
		}
		IContent content = TestServer.service(IContentService.class).storeContent("text/xml", "UTF-8", new java.io.ByteArrayInputStream(design), design.length); //$NON-NLS-1$ //$NON-NLS-2$
		IReportDescriptor d = (IReportDescriptor) IReportDescriptor.ITEM_TYPE.createItem();
		// A random UUID in the id keeps the reports of different tests, and of repeated runs,
		// apart.
		String id = "raw." + UUID.generate().getUuidValue(); //$NON-NLS-1$
		d.setId(id);
		d.setName(id);
		d.setup(pa, pa, AbstractService.login("ADMIN"), true); //$NON-NLS-1$
		// The login only supplies the user for setup; the test logs out again before the content
		// is attached and the report is saved.
		AbstractService.logout();
		d.setDesignContent("rptdesign", content); //$NON-NLS-1$
		TestServer.service(IReportService.class).saveReportDescriptor(d);
		// Returns the stored descriptor fetched by project-area UUID and id, not the local object
		// d.
		return TestServer.service(IInternalReportService.class).fetchReportDescriptor(pa.getItemId().getUuidValue(), id);
	}

	private static String reportQuery(IReportDescriptor d) throws Exception {
		// The __reportUUID parameter carries the report's id string, not its item UUID.
		return "?__projectAreaUUID=" + TestServer.projectArea().getItemId().getUuidValue() + "&__reportUUID=" + d.getId(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A response double that keeps what is written to its output stream. */
	private static HttpServletResponse response(ByteArrayOutputStream body) {
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}
			public boolean isReady() {
				return true;
			}
			public void setWriteListener(WriteListener listener) {
			}
		};
		// Every method except getOutputStream returns null from the handler, so the rendering
		// under test may only use the output stream, and setters have no effect.
		return (HttpServletResponse) Proxy.newProxyInstance(RawServicesTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> "getOutputStream".equals(method.getName()) ? out : null); //$NON-NLS-1$
	}

	@Test
	public void viewerAnswersTheLicenceRefusalAndNothingElse() throws Exception {
		// An anonymous PDF request must fail with 500 and a body that names report.display. It
		// must carry no PDF bytes and no attachment or redirect header.
		HttpURLConnection c = open(INTERNAL + "IReportViewerService" + reportQuery(report("sample.rptdesign")) + "&__format=pdf", null, null, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String body = new String(bytes(c), StandardCharsets.UTF_8);
		assertEquals(500, c.getResponseCode());
		assertTrue(body, body.contains("report.display") && !body.contains("%PDF")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(c.getHeaderField("Content-disposition")); //$NON-NLS-1$
		assertNull(c.getHeaderField("Location")); //$NON-NLS-1$
	}

	@Test
	public void workBehindViewerRendersPdfAndXlsAndBuildsTheHtmlRedirect() throws Exception {
		IInternalReportService irs = TestServer.service(IInternalReportService.class);
		IReportDescriptor d = report("sample.rptdesign"); //$NON-NLS-1$
		for (String format : new String[] { "pdf", "xls" }) { //$NON-NLS-1$ //$NON-NLS-2$
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Each format gets its own job, and finishReportJob runs in finally so a failed render
			// still ends the job.
			ReportJob job = irs.startReportJob(d, "view", "ADMIN"); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				// The map sets the design's greeting parameter to Welcome; the XLS output is
				// checked for that text, and the PDF output for its %PDF signature.
				irs.getReportEngine(d).rawRenderReport(d, format, Collections.singletonMap("greeting", "Welcome"), false, "../", null, response(out), job); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} finally {
				irs.finishReportJob(job);
			}
			// ISO-8859-1 maps each byte to exactly one character, so binary output survives the
			// conversion to text.
			String text = out.toString(StandardCharsets.ISO_8859_1);
			assertTrue(format, "pdf".equals(format) ? text.startsWith("%PDF") : text.contains("Welcome")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The private URL builder is reached by reflection. The expected result replaces the
		// service part with the _ajax-modules viewer path, then adds the project area UUID,
		// "undef" for the null argument, the report id and the two booleans in order (false, then
		// true). The parameters follow as a query string.
		Method redirect = ReportViewerService.class.getDeclaredMethod("getAjaxModuleURL", String.class, IProjectArea.class, String.class, String.class, boolean.class, boolean.class, java.util.Map.class); //$NON-NLS-1$
		redirect.setAccessible(true);
		IProjectArea pa = TestServer.projectArea();
		assertEquals("http://h/jazz/_ajax-modules/com.ibm.team.reports.web.reportViewer/" + pa.getItemId().getUuidValue() + "/undef/" + d.getId() + "/false/true?greeting=Welcome", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				redirect.invoke(new ReportViewerService(), "http://h/jazz/service/" + INTERNAL + "IReportViewerService", pa, d.getId(), null, false, true, Collections.singletonMap("greeting", "Welcome"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void imageServiceServesTheBookmarkedImage() throws Exception {
		String query = "com.ibm.team.reports.common.service.IReportImageService" + reportQuery(report("image.rptdesign")); //$NON-NLS-1$ //$NON-NLS-2$
		// Bytes 1 to 3 of a PNG file spell "PNG", which is how the image is recognised below.
		HttpURLConnection c = open(query + "&__imageBookmark=dot", null, null, null); //$NON-NLS-1$
		byte[] png = bytes(c);
		assertEquals(200, c.getResponseCode());
		assertEquals("image/x-png", c.getContentType()); //$NON-NLS-1$
		assertEquals("PNG", new String(png, 1, 3, StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
		// An unknown bookmark still answers 200, but with an empty body.
		c = open(query + "&__imageBookmark=nothere", null, null, null); //$NON-NLS-1$
		assertEquals(0, bytes(c).length);
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void contentServiceServesRenderedImagesAndScriptsOfTheTempFolderOnly() throws Exception {
		IInternalReportService irs = TestServer.service(IInternalReportService.class);
		String html = irs.getRenderedReport(report("image.rptdesign"), Collections.<String, String> emptyMap(), false, false, false, "", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The start index skips the 13 characters of src="service/, and searching for the closing
		// quote from 5 past the match starts just inside the attribute value.
		String src = html.substring(html.indexOf("src=\"service/") + 13, html.indexOf('"', html.indexOf("src=\"service/") + 5)); //$NON-NLS-1$ //$NON-NLS-2$
		HttpURLConnection image = open(src, null, null, null);
		assertTrue(src, src.startsWith(INTERNAL + "IReportsContentService/images/")); //$NON-NLS-1$
		assertEquals("PNG", new String(bytes(image), 1, 3, StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
		// A uniquely named script is placed straight into the temp folder, which the scripts/ path
		// serves.
		File script = new File(irs.getTempFolder(), "raw" + System.nanoTime() + ".js"); //$NON-NLS-1$ //$NON-NLS-2$
		Files.write(script.toPath(), "var x = 1;".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		HttpURLConnection c = open(INTERNAL + "IReportsContentService/scripts/" + script.getName(), null, null, null); //$NON-NLS-1$
		assertEquals("var x = 1;", new String(bytes(c), StandardCharsets.UTF_8)); //$NON-NLS-1$
		assertEquals("text/javascript", c.getContentType()); //$NON-NLS-1$
		// All three paths must give 404: an image that does not exist, a subfolder the service
		// does not serve, and a ../ path that climbs out and back into the temp folder to reach
		// the same script.
		for (String missing : new String[] { "images/none.png", "other/" + script.getName(), "scripts/../../" + script.getParentFile().getName() + "/" + script.getName() }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertEquals(missing, 404, TestServer.get(INTERNAL + "IReportsContentService/" + missing).status); //$NON-NLS-1$
	}

	@Test
	public void uploadStoresTheFileAsContent() throws Exception {
		// Each seventh byte is '-' and the others are the low byte of i (i=300 gives 44), so the
		// 40000-byte payload mixes dashes with arbitrary binary values.
		byte[] data = new byte[40000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 7 == 0 ? '-' : i);
		// The filename carries a Windows path, and the part's Content-Type should reappear in the
		// answer.
		String head = "--XyZ\r\nContent-Disposition: form-data; name=\"fileLocation\"; filename=\"C:\\dir\\up.bin\"\r\nContent-Type: application/x-up\r\n\r\n"; //$NON-NLS-1$
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(head.getBytes(StandardCharsets.ISO_8859_1));
		body.write(data);
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
		String answer = new String(bytes(open(INTERNAL + "IReportResourceService", null, "multipart/form-data; boundary=XyZ", body.toByteArray())), StandardCharsets.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$
		// The answer lists the content id after content/, then the size, the content type and a
		// hex string, separated by commas.
		assertTrue(answer, answer.matches("<html><body>File Upload Response:content/_[^,]+,40000,application/x-up,[0-9a-f]+</body></html>")); //$NON-NLS-1$
		// The id is the text between "content/" and the first comma.
		String id = answer.substring(answer.indexOf("content/") + 8, answer.indexOf(',')); //$NON-NLS-1$
		assertArrayEquals(data, TestServer.service(IContentService.class).get(id).getInputStream().readAllBytes());

		// the part headers arrive in two reads
		HttpURLConnection split = (HttpURLConnection) new URL(TestServer.url() + INTERNAL + "IReportResourceService").openConnection(); //$NON-NLS-1$
		split.setDoOutput(true);
		// Chunked streaming sends each write as it happens, so the server receives the part
		// headers cut just before Content-Type, and the 300 ms pause keeps the two pieces in
		// separate reads.
		split.setChunkedStreamingMode(0);
		split.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ"); //$NON-NLS-1$ //$NON-NLS-2$
		try (OutputStream out = split.getOutputStream()) {
			int headers = head.indexOf("Content-Type"); //$NON-NLS-1$
			out.write(body.toByteArray(), 0, headers);
			out.flush();
			Thread.sleep(300);
			out.write(body.toByteArray(), headers, body.size() - headers);
		}
		answer = new String(bytes(split), StandardCharsets.UTF_8);
		id = answer.substring(answer.indexOf("content/") + 8, answer.indexOf(',')); //$NON-NLS-1$
		assertArrayEquals(answer, data, TestServer.service(IContentService.class).get(id).getInputStream().readAllBytes());

		// With the part named "other" instead of fileLocation, there is no file to store, and the
		// answer must start with the CRRTC8012E message.
		String noFile = head.replace("fileLocation", "other") + "x\r\n--XyZ--\r\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		answer = new String(bytes(open(INTERNAL + "IReportResourceService", null, "multipart/form-data; boundary=XyZ", noFile.getBytes(StandardCharsets.ISO_8859_1))), StandardCharsets.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(answer, answer.startsWith("<html><body>File Upload Response:CRRTC8012E")); //$NON-NLS-1$
	}

	@Test
	public void artifactDownloadZipsTheWarehouseFilesForAdminsOnly() throws Exception {
		// A temp folder with two XDC files and a cognos subfolder is built, and dw.download.folder
		// points the service at it.
		File folder = Files.createTempDirectory("dw-download").toFile(); //$NON-NLS-1$
		Files.write(new File(folder, "tables.xdc").toPath(), "<xdc>$jts</xdc>".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		// the repository file gets this server's URL for $jts when the Jazz Team Server is another one
		Files.write(new File(folder, "com.ibm.team.datawarehouse.service.repository.repo.xdc").toPath(), "<xdc>$jts/jts</xdc>".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("jts.uri", "https://jts.test/jts"); //$NON-NLS-1$ //$NON-NLS-2$
		new File(folder, "cognos").mkdir(); //$NON-NLS-1$
		Files.write(new File(folder, "cognos/archive.txt").toPath(), "archive".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("dw.download.folder", folder.getPath()); //$NON-NLS-1$
		String path = INTERNAL + "IReportArtifactDownloadService?type="; //$NON-NLS-1$
		// Expected listing: in the repository file, $jts becomes this server's URL plus /jts,
		// while tables.xdc keeps its text unchanged.
		String xdc = "[com.ibm.team.datawarehouse.service.repository.repo.xdc=<xdc>https://localhost:9443/ccm/jts</xdc>, tables.xdc=<xdc>$jts</xdc>]"; //$NON-NLS-1$
		try {
			assertEquals(xdc, entries(open(path + "XDC", null, null, null)).toString()); //$NON-NLS-1$
			// on a CM server with an RRC friend, the RRC file goes only to the remote RM snapshot, here none
			Files.write(new File(folder, "com.ibm.team.datawarehouse.service.rrc.rrc.xdc").toPath(), "<rrc/>".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
			// After these properties are set and an RRC file is added, the listing must stay the
			// same, so the RRC file is left out.
			System.setProperty("dw.server.type", "$cm"); //$NON-NLS-1$ //$NON-NLS-2$
			System.setProperty("dw.server.friends", "$rrc"); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(xdc, entries(open(path + "XDC", null, null, null)).toString()); //$NON-NLS-1$
		} finally {
			System.clearProperty("jts.uri"); //$NON-NLS-1$
			System.clearProperty("dw.server.type"); //$NON-NLS-1$
			System.clearProperty("dw.server.friends"); //$NON-NLS-1$
		}
		// The archive type zips the cognos folder, directory entry included.
		assertEquals("[cognos/, cognos/archive.txt=archive]", entries(open(path + "archive", null, null, null)).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// User bob gets 404 for the xdc and archive types.
		assertEquals(404, open(path + "xdc", "bob", null, null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(404, open(path + "archive", "bob", null, null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
		// An unknown type answers with an empty body and no attachment header.
		HttpURLConnection c = open(path + "other", null, null, null); //$NON-NLS-1$
		assertEquals(0, bytes(c).length);
		assertNull(c.getHeaderField("content-disposition")); //$NON-NLS-1$
	}

	private static List<String> entries(HttpURLConnection c) throws Exception {
		// The answer must be an attachment before its entries are read.
		assertTrue(c.getHeaderField("content-disposition").startsWith("attachment; filename=")); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> names = new ArrayList<String>();
		try (ZipInputStream zip = new ZipInputStream(c.getInputStream())) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
				names.add(e.isDirectory() ? e.getName() : e.getName() + '=' + new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}
		return names;
	}

	@Test
	public void initializerTellsTheWebUiThatReportsAreNotLicensed() throws Exception {
		// The initializer's data must print as the JSON object {"value":true}.
		assertEquals("{\"value\":true}", TestServer.service(IWebUIInitializer.class).getInitializationData().toString()); //$NON-NLS-1$
	}
}
