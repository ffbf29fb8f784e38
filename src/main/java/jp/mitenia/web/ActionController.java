/*
 * Abstract front-controller servlet. init reads the init parameters, and the Velocity engine is
 * built lazily on first request for it. Each request runs under the lock of its session object. It
 * publishes the controller, engine and flag as request attributes, then resumes the
 * ActionSubSession named by a request parameter or starts a new one whose page is built by
 * reflection, and executes it. It then stores the subsession back and sweeps expired ones.
 * Subclasses adapt it through the empty or trivial hooks for the default page class, errors, new
 * sessions, sequence errors and connections.
 */
package jp.mitenia.web;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.mitenia.file.server.UploadFilter;
import jp.mitenia.sql.exception.LSSQLException;
import jp.mitenia.util.StopWatch;

import org.apache.velocity.app.VelocityEngine;

public abstract class ActionController extends HttpServlet {
	public static final String FILE_SEP = System.getProperty("file.separator");
	// ★★★サーバのリソースを利用する可能性のある（開放注意）ローカル変数タイプは、サービスを終了する際に明示的に開放すること★★★
	public static final String RA_CURRENT_CONTROLLER = ActionController.class.getName() + ".CURRENT_CONTROLLER";
	public static final String RA_JAVA_APPLICATION_CALLBACK_PARAM = ActionController.class.getName() + ".JavaAppCallBack.Param";
	public static final String RA_CURRENT_SUBSESSION = ActionController.class.getName() + ".CURRENT_SUBSESSION";
	/**
	 * Kept so getVelocityEngine can read init parameters and the servlet context later.
	 */
	private ServletConfig config;
	protected String DefaultPageClassName;

	private boolean useStaticParameterName;
	public static final String RA_VELOCITY_ENGINE = ActionController.class.getName() + ".velocityEngine";
	private VelocityEngine velocityEngine = null;
	private String realPath;
	public static final String PN_VelocityFileLoaderPath = "VelocityFileLoaderPath";
	public static final String PN_UseStaticParameterName = "UseStaticParameterName";
	public static final String PN_DefaultPageClassName = "DefaultPageClassName";

	private StopWatch stopWatch = new StopWatch();

	@Override
	public void init(ServletConfig config) throws ServletException {
		this.config = config;
		// Real path of WEB-INF ending in the file separator; getVelocityEngine appends the
		// properties file name to it.
		this.realPath = config.getServletContext().getRealPath("WEB-INF") + FILE_SEP;

		// Boolean parsing is true only for "true" in any case, so a missing or other value gives
		// false.
		useStaticParameterName = new Boolean(config.getInitParameter(PN_UseStaticParameterName));
		DefaultPageClassName = config.getInitParameter(PN_DefaultPageClassName);
		if (DefaultPageClassName == null) {
			DefaultPageClassName = DefaultPage.class.getName();
		}
	}

	public VelocityEngine getVelocityEngine() throws Exception {
		return getVelocityEngine(null);
	}

	/**
	 * Creates the engine once under the servlet's lock; later calls return that first engine and
	 * ignore any initProperties they pass.
	 */
	public synchronized VelocityEngine getVelocityEngine(Properties initProperties) throws Exception {
		if (velocityEngine == null) {
			velocityEngine = new VelocityEngine();
			Properties p;
			if (initProperties == null) {
				p = new Properties();
				// ここで初期化値を設定
				String webContextPath = config.getServletContext().getRealPath("");
				String settingPath = config.getInitParameter(PN_VelocityFileLoaderPath);
				// Loader path is the web root's real path, plus the separator and the
				// VelocityFileLoaderPath setting when that setting is non-empty.
				String loaderPath = webContextPath;
				if (settingPath != null && !settingPath.equals("")) {
					loaderPath += FILE_SEP + settingPath;
				}
				try (FileInputStream in = new FileInputStream(realPath + "lsjVelocity.properties")) {
					p.load(in);
				}
				// Set after loading the file, so this path replaces any file.resource.loader.path
				// given in the properties file.
				p.setProperty("file.resource.loader.path", loaderPath);
			} else {
				p = initProperties;
			}
			velocityEngine.init(p);
		}
		return velocityEngine;
	}

	/**
	 * 指定された属性名の値が真であるかどうかを判断します。<br>
	 * 属性が設定されていない場合、値が<code>true</code>でない場合はfalseとなります。
	 * 
	 * @param request リクエスト
	 * @param attrName 属性名
	 * @return 値が<code>true</code>である場合、true
	 */
	private boolean isTrue(HttpServletRequest request, String attrName) {
		// The attribute must hold a Boolean; a missing attribute counts as false.
		if (request.getAttribute(attrName) != null && ((Boolean) request.getAttribute(attrName)).booleanValue()) {
			return true;
		}
		return false;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		// Requests that obtain the same session object run one at a time, so subsession lookup,
		// execution and the sweep below do not interleave.
		synchronized (session) {
			String subSessionID = request.getParameter(ActionPage.PN_SUBSESSION_ID);
			ActionSubSession subSession = null;
			try {
				request.setAttribute(RA_CURRENT_CONTROLLER, this);
				// This is the field as it stands, which stays null until getVelocityEngine has
				// been called once.
				request.setAttribute(RA_VELOCITY_ENGINE, velocityEngine);
				request.setAttribute(PN_UseStaticParameterName, useStaticParameterName);
				// A subsession is resumed only when the parameter names a session attribute
				// holding an ActionSubSession; otherwise the new-session hook runs and a fresh
				// subsession gets the default page.
				if (subSessionID != null && session.getAttribute(subSessionID) instanceof ActionSubSession) {
					subSession = (ActionSubSession) session.getAttribute(subSessionID);
				} else {
					onStartNewSession(request, response);
					subSession = new ActionSubSession(createActionPage(getDefaultPageClassName(request), request, response));
				}

				// When the upload filter asks for an immediate return, the body is just "OK" and
				// the page is not executed.
				if (isTrue(request, UploadFilter.RA_IMMEDIATELY_RETURN)) {
					response.getWriter().print("OK");
					response.getWriter().flush();
					response.getWriter().close();
				} else {
					subSession.execute(request, response);
				}
			} catch (Exception x) {
				x.printStackTrace();
				errorAction(request, response, x);
			} finally {
				try {
					// Stored under its own id so the next request can resume it by sending that id
					// as the subsession parameter.
					session.setAttribute(subSession.getID(), subSession);
					// セッションに保存されている再開不可のActionSubSessionを削除する
					List<String> names = new ArrayList<String>();
					for (Enumeration<String> e = session.getAttributeNames(); e.hasMoreElements();) {
						names.add(e.nextElement());
					}
					for (String name : names) {
						if (session.getAttribute(name) == null) {
							continue;
						}
						if (session.getAttribute(name) instanceof ActionSubSession) {
							ActionSubSession ss = (ActionSubSession) session.getAttribute(name);
							// Every subsession in the session gives back its page's JDBC
							// connection after each request, not only the one just executed.
							ss.getActionPage().releaseJDBCConnection();
							// Zero means no limit was set, so the subsession takes the session's
							// inactivity limit in seconds.
							if (ss.getMaxInactiveInterval() == 0) {
								ss.setMaxInactiveInterval(session.getMaxInactiveInterval());
							}
							// A limit of -1 never expires; otherwise, with a limit of 1800 and a
							// last access at time t, the subsession is removed by any request
							// after t + 1,800,000 ms. The long multiplier keeps the product from
							// overflowing int.
							if (ss.getMaxInactiveInterval() != -1 && ss.getLastAccessedTime() + ss.getMaxInactiveInterval() * 1000L < System
									.currentTimeMillis()) {
								session.removeAttribute(name);
							}
						}
					}
					request.setAttribute(RA_CURRENT_CONTROLLER, null);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
	}

	protected String getDefaultPageClassName(HttpServletRequest request) {
		return DefaultPageClassName;
	}

	protected void errorAction(HttpServletRequest request, HttpServletResponse response, Exception x) throws ServletException,
			IOException {
	}

	protected void onStartNewSession(HttpServletRequest request, HttpServletResponse response) throws Exception {
	}

	/**
	 * Loads the class without initializing it and checks it is an ActionPage. It prefers a
	 * (request, response) constructor and falls back to a no-argument one only when that
	 * constructor does not exist.
	 */
	protected ActionPage createActionPage(String className, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ActionPage actionPage = null;

		Constructor constructor = null;
		try {
			constructor = Class.forName(className, false, ActionController.class.getClassLoader()).asSubclass(ActionPage.class).getConstructor(new Class[] {HttpServletRequest.class, HttpServletResponse.class});
			actionPage = (ActionPage) constructor.newInstance(new Object[] {request, response});
		} catch (NoSuchMethodException e) {
			constructor = Class.forName(className, false, ActionController.class.getClassLoader()).asSubclass(ActionPage.class).getConstructor(new Class[] {});
			actionPage = (ActionPage) constructor.newInstance(new Object[] {});
		}
		return actionPage;
	}

	protected void onSequenceError(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

	/**
	 * @deprecated {@link #getConnection(HttpServletRequest)}を利用ください。
	 * @return 常にnull
	 * @throws LSSQLException
	 */
	@Deprecated
	public Connection getConnection() throws LSSQLException {
		return null;
	}

	/**
	 * The base controller returns null; subclasses supply a connection.
	 */
	public Connection getConnection(HttpServletRequest request) throws LSSQLException {
		return null;
	}
}
