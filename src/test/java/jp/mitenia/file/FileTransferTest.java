/*
 * Runs the split upload and download clients end to end against an embedded Jetty server on
 * 127.0.0.1. start fills DATA from a fixed seed and puts CookieFilter, then UploadFilter, in front
 * of TransferController, whose default page TransferPage serves the JNLP and answers the clients'
 * callbacks. Each test first fetches the JNLP through jnlp and attributes to get a session-bound
 * Attributes, then hands that to a client. Uploads land in the static received and contentType
 * fields, and downloads are served in chunks cut from DATA.
 */
package jp.mitenia.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.file.client.SplitDownloadClient;
import jp.mitenia.file.client.SplitUploadClient;
import jp.mitenia.file.common.Attributes;
import jp.mitenia.file.server.AbstractFileItem;
import jp.mitenia.file.server.UploadFilter;
import jp.mitenia.soja.LSJson;
import jp.mitenia.web.ActionController;
import jp.mitenia.web.ActionPage;
import jp.mitenia.web.DefaultJNLP;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FileTransferTest {
	/**
	 * Payload for both directions, filled once in start; at 1,200,000 bytes a download needs three
	 * chunks of at most 500,000 bytes.
	 */
	private static final byte[] DATA = new byte[1200000];
	private static Server server;
	private static String base;
	/**
	 * Written by TransferPage when an upload completes and read by the test thread afterwards, so
	 * they are static rather than held by the page.
	 */
	static byte[] received;
	static String contentType;

	/** The caller's storage: keeps each uploaded part in memory. */
	public static class MemoryFileItem extends AbstractFileItem {
		/**
		 * Each item has one buffer: getOutputStream hands out this same stream, so all writes
		 * build up here and get returns a copy of everything written so far.
		 */
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		public MemoryFileItem(String fieldName, String contentType, boolean isFormField, String fileName) {
			super(fieldName, contentType, isFormField, fileName);
		}

		public void delete() {}
		public byte[] get() { return bytes.toByteArray(); }
		public InputStream getInputStream() { return new ByteArrayInputStream(get()); }
		public OutputStream getOutputStream() { return bytes; }
		public boolean isInMemory() { return true; }
		public void write(File file) throws Exception { Files.write(file.toPath(), get()); }
		public InputStream getFullReadInputStream(File file) { return getInputStream(); }
		public String getId() { return fieldName; }
	}

	/** The caller's page: answers the JNLP and the client application's calls. */
	public static class TransferPage extends ActionPage {
		public TransferPage(HttpServletRequest request, HttpServletResponse response) {
			super(request, response);
		}

		@Override
		public void doDefault() throws Exception {
			DefaultJNLP jnlp = new DefaultJNLP(this);
			jnlp.mainClass = "example.TransferClient";
			jnlp.jars.add("transfer-client.jar");
			jnlp.appParams.put("fileName", "data.bin");
			jnlp.appParams.put("fileStorageId", "0");
			jnlp.write();
		}

		@Override
		public void onJavaAppCallBack(Attributes attributes) {
			try {
				HttpServletResponse response = getResponse();
				// Test hook checked before the other branches: the error header plus a message
				// body is what errorAnswerMakesTheClientThrow expects the client to turn into an
				// exception.
				if ("yes".equals(attributes.get("fail"))) {
					response.setHeader("error", "error");
					response.getOutputStream().write("保存できません".getBytes("UTF-8"));
					return;
				}
				// A fileStorageId parameter marks a download request; without it the call is taken
				// as the end of an upload.
				String storage = getRequest().getParameter("fileStorageId");
				if (storage != null) {
					// Chunk n starts at byte n*500000, and the last chunk is cut short by the
					// remaining length.
					int chunk = Integer.parseInt(storage), size = 500000, from = chunk * size;
					int length = Math.min(size, DATA.length - from);
					// The next chunk is named only while bytes remain: chunks 0 and 1 send 500,000
					// bytes each and announce 1 and 2, while chunk 2 sends the last 200,000 and
					// omits the header because 1,000,000 + 200,000 is not below 1,200,000.
					if (from + length < DATA.length) {
						response.setHeader("fileStorageId", String.valueOf(chunk + 1));
					}
					response.setContentLength(length);
					response.getOutputStream().write(DATA, from, length);
					return;
				}
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				// The upload arrives as a chain of items linked by getNextItem. Joining them in
				// chain order from the first item rebuilds the file, and the first item's content
				// type stands for the whole upload.
				contentType = getUploadFileManager().getItems().get(0).getContentType();
				for (AbstractFileItem item = getUploadFileManager().getItems().get(0); item != null; item = item.getNextItem()) {
					all.write(item.get());
				}
				received = all.toByteArray();
				response.setHeader("final", "final");
			} catch (Exception x) {
				// Checked failures from the response stream or parsing are rethrown unchecked,
				// since this override declares no exceptions.
				throw new RuntimeException(x);
			}
		}
	}

	public static class TransferController extends ActionController {
	}

	/** Sets a cookie with a path on each upload answer and notes the cookies that come back. */
	public static class CookieFilter implements Filter {
		/**
		 * Cookie header of the most recent multipart request; uploadArrivesWholeAndInOrder reads
		 * it after the client finishes.
		 */
		static String sent;

		public void init(FilterConfig config) {}
		public void destroy() {}

		public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, javax.servlet.ServletException {
			// String.valueOf turns a missing content type into "null", so requests without a body
			// pass straight through instead of throwing.
			if (String.valueOf(req.getContentType()).startsWith("multipart/")) {
				sent = ((HttpServletRequest) req).getHeader("Cookie");
				Cookie step = new Cookie("step", "1");
				// The path matches the context path, so the client has to send this cookie back
				// with its later upload requests, next to the session cookie.
				step.setPath("/ctx");
				((HttpServletResponse) res).addCookie(step);
			}
			chain.doFilter(req, res);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// The fixed seed gives the same bytes on every run, and they are written before the server
		// can answer any request.
		new Random(1).nextBytes(DATA);
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/ctx");
		context.setResourceBase("src/main/webapp");
		// Added before UploadFilter, so it runs first in the chain for each request.
		context.addFilter(CookieFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		FilterHolder upload = context.addFilter(UploadFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// The init parameter is keyed by the Params class name and holds a JSON object naming that
		// class and MemoryFileItem as the item class, so uploaded parts are kept in memory.
		upload.setInitParameter(UploadFilter.Params.class.getName(),
				"{\"class\":\"" + UploadFilter.Params.class.getName() + "\",\"fileItemClassName\":\"" + MemoryFileItem.class.getName() + "\"}");
		ServletHolder servlet = context.addServlet(TransferController.class, "/app");
		servlet.setInitParameter(ActionController.PN_DefaultPageClassName, TransferPage.class.getName());
		servlet.setInitParameter(ActionController.PN_VelocityFileLoaderPath, "WEB-INF/templates");
		server.setHandler(context);
		server.start();
		// The connector takes its port when the server starts, so the base URL can only be built
		// now.
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Opens a session, then asks the page for its JNLP file as Java Web Start would. */
	private static String jnlp() throws Exception {
		HttpURLConnection first = (HttpURLConnection) new URL(base + "/ctx/app").openConnection();
		// Keeps only the name=value pair of the session cookie and drops attributes such as Path.
		String cookie = first.getHeaderField("Set-Cookie").split(";")[0];
		first.getInputStream().readAllBytes();
		HttpURLConnection second = (HttpURLConnection) new URL(base + "/ctx/app").openConnection();
		second.setRequestProperty("Cookie", cookie);
		// The second request is sent inside the session the first one opened and must come back as
		// a JNLP file.
		assertEquals("application/x-java-jnlp-file", second.getContentType().split(";")[0]);
		return new String(second.getInputStream().readAllBytes(), "UTF-8");
	}

	private static Attributes attributes() throws Exception {
		String jnlp = jnlp();
		// The page's Attributes travel as LSJson inside the JNLP's CDATA section; 9 is the length
		// of "<![CDATA[", so the substring is just the JSON.
		return (Attributes) LSJson.deserialize(jnlp.substring(jnlp.indexOf("<![CDATA[") + 9, jnlp.indexOf("]]>")));
	}

	private static File dataFile() throws Exception {
		// Each call writes a fresh copy of DATA to a temp file that is removed when the JVM exits.
		File file = File.createTempFile("upload", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), DATA);
		return file;
	}

	@Test
	public void jnlpCarriesThePagesAttributes() throws Exception {
		String jnlp = jnlp();
		assertTrue(jnlp.contains("codebase=\"" + base + "/jws\""));
		assertTrue(jnlp.contains("main-class=\"example.TransferClient\""));
		assertTrue(jnlp.contains("<jar href=\"transfer-client.jar\"/>"));
		Attributes attributes = (Attributes) LSJson.deserialize(jnlp.substring(jnlp.indexOf("<![CDATA[") + 9, jnlp.indexOf("]]>")));
		assertEquals(base + "/ctx/app", attributes.webappUrl);
		assertTrue(attributes.jsessionId != null && attributes.subsessionId != null && attributes.actionPageId != null);
		assertEquals("data.bin", attributes.get("fileName"));
	}

	@Test
	public void uploadArrivesWholeAndInOrder() throws Exception {
		// Cleared first so that a value left by an earlier test cannot make the comparison pass.
		received = null;
		final List<Object> progress = new ArrayList<Object>();
		new SplitUploadClient(attributes(), new FileInputStream(dataFile()), progress::add).execute();
		assertArrayEquals(DATA, received);
		assertEquals("application/octet-stream", contentType);
		// Three progress callbacks are expected, the last one being DATA.length formatted with the
		// default locale's number format.
		assertEquals(3, progress.size());
		assertEquals(java.text.NumberFormat.getNumberInstance().format(DATA.length), progress.get(2));
		// The last multipart request must carry the session cookie and then the step cookie that
		// the filter set on an earlier upload answer; on failure the message shows the actual
		// header.
		assertTrue(CookieFilter.sent, CookieFilter.sent.matches("JSESSIONID=[^;]+; step=1"));
	}

	@Test
	public void downloadReceivesEveryChunk() throws Exception {
		File file = File.createTempFile("download", ".bin");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The client follows the fileStorageId headers chunk by chunk, so the file equals DATA
			// only if all three chunks were written in order.
			new SplitDownloadClient(attributes(), out, progress -> {}).execute();
		}
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void errorAnswerMakesTheClientThrow() throws Exception {
		Attributes attributes = attributes();
		// The extra attribute reaches onJavaAppCallBack, which then answers with the error header
		// and the message the client must throw.
		attributes.put("fail", "yes");
		try {
			new SplitUploadClient(attributes, new FileInputStream(dataFile()), progress -> {}).execute();
			fail("the page's error must reach the client");
		} catch (Exception expected) {
			assertEquals("保存できません", expected.getMessage());
		}
	}
}
