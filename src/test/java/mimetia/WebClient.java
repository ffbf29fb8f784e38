package mimetia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;

/**
 * Runs src/main/webapp in an embedded Jetty on a free loopback port with an in-memory H2, and
 * talks to it as the page's form and ls.js do: it keeps the session cookie and the page's
 * control fields (_sbsid, _apid, _seq) and posts them with every action.
 */
public class WebClient {
	private static Server server;
	private static String mainBase;

	private final String base;
	private final String path;

	private String cookie;
	public String page;
	public final Map<String, String> control = new LinkedHashMap<String, String>();

	public static synchronized String start() throws Exception {
		if (server == null) {
			System.setProperty("mimetia.db.url", "jdbc:h2:mem:mimetia;DB_CLOSE_DELAY=-1");
			server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			context.setParentLoaderPriority(true);
			Configuration.ClassList.setServerDefault(server).addAfter(
					"org.eclipse.jetty.webapp.FragmentConfiguration",
					"org.eclipse.jetty.plus.webapp.EnvConfiguration",
					"org.eclipse.jetty.plus.webapp.PlusConfiguration");
			server.setHandler(context);
			server.start();
			mainBase = "http://127.0.0.1:" + connector.getLocalPort();
		}
		return mainBase;
	}

	public WebClient() throws Exception {
		this(start(), "/main");
	}

	/** A client of the ActionController at base + path. */
	public WebClient(String base, String path) {
		this.base = base;
		this.path = path;
	}

	/** Another frame of the same browser session (e.g. a dialog): same cookie, its own form. */
	public WebClient frame() throws Exception {
		WebClient frame = new WebClient(base, path);
		frame.cookie = cookie;
		return frame;
	}

	/** Opens the application: a new sub-session on the default page. */
	public String open() throws Exception {
		return show(request(path, null, false));
	}

	/** A normal submit of the page form, with extra form fields: the whole page comes back. */
	public String exec(Map<String, String> fields, String method, String... args) throws Exception {
		return show(request(path, form(method, args, fields), false));
	}

	public String exec(String method, String... args) throws Exception {
		return exec(null, method, args);
	}

	/** A post of the page form with the Ajax header, with extra form fields. */
	public JSONObject ajax(Map<String, String> fields, String method, String... args) throws Exception {
		String body = request(path, form(method, args, fields), true);
		JSONObject json = new JSONObject(body.isEmpty() ? "{}" : body);
		if (json.has("newSequence")) {
			control.put("_seq", json.getString("newSequence"));
		}
		return json;
	}

	public JSONObject ajax(String method, String... args) throws Exception {
		return ajax(null, method, args);
	}

	public String form(String method, String[] args, Map<String, String> fields) throws Exception {
		Map<String, String> all = new LinkedHashMap<String, String>(control);
		if (fields != null) {
			all.putAll(fields);
		}
		all.put("_method", method);
		all.put("_args", String.join("$$_%_$$", args));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : all.entrySet()) {
			sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	public String show(String html) {
		page = html;
		for (String name : new String[] { "_sbsid", "_apid", "_seq" }) {
			Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
			if (m.find()) {
				control.put(name, m.group(1));
			}
		}
		return html;
	}

	/** The first group of the pattern on the current page, e.g. the name bound to an input. */
	public String nameOf(String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		if (!m.find()) {
			throw new AssertionError("not on the page: " + regex);
		}
		return m.group(1);
	}

	public String request(String path, String body, boolean ajax) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (ajax) {
			c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		String setCookie = c.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			cookie = setCookie.split(";")[0];
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
		}
		String type = c.getContentType();
		String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8";
		return new String(bytes.toByteArray(), charset);
	}
}
