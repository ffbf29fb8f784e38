/*
 * Base class for pages that a controller drives once per request, either rendering a Velocity
 * template or writing a JSON reply for Ajax calls. execute reads the method name and the delimited
 * argument string from the request and finds a public method by reflection. Before invoking it,
 * execute runs the per-field request checks and, under UseJDBC, binds a connection that is
 * committed or rolled back afterwards. show and merge copy every public field into a fresh
 * Velocity context, along with control values such as the subsession id, page id and sequence
 * token. The writeAjaxResponse variants put the same values into JSON instead. Child pages such as
 * dialogs are kept by page id, and execute hands a request to the child whose id it names.
 * Request, response, subsession and connections are transient, so init must reattach them before
 * each use, and releaseJDBCConnection closes the connections and detaches request and response.
 */
package jp.mitenia.web;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;

import jp.mitenia.LSApplicationException;
import jp.mitenia.data.event.TableEvent;
import jp.mitenia.data.event.TableListener;
import jp.mitenia.file.common.Attributes;
import jp.mitenia.file.common.IApplicationParams;
import jp.mitenia.file.server.UploadFileManager;
import jp.mitenia.soja.LSJson;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public field, inherited ones included, is reflected into templates and Ajax replies, so
 * adding a public field changes what the client receives. The TableListener methods at the end are
 * empty hooks for subclasses.
 */
public class ActionPage implements TableListener, Serializable {

	/**
	 * Request attribute keys set by showDialog just before the dialog page is constructed, so that
	 * the dialog's constructor and getArguments can read them.
	 */
	public static final String RA_PARENT_PAGE = ActionPage.class.getName() + ".PARENT_PAGE";
	public static final String RA_PARENT_ARGS = ActionPage.class.getName() + ".PARENT_ARGS";

	public static final String PN_JSESSION_ID = "jsessionid";
	/** リクエストパラメータ:SubSeesionID */
	public static final String PN_SUBSESSION_ID = "_sbsid";
	/**
	 * These names serve both as Velocity context keys and as request parameter names that the
	 * client sends back.
	 */
	public static final String PN_CLASS = "_class";
	public static final String PN_SELF_URL = "_self";
	public static final String PN_SELF_GET_URL = "_get";
	public static final String PN_FORM_NAME = "_form";
	/** リクエストパラメータ:メソッド名 */
	public static final String PN_METHOD = "_method";
	/** リクエストパラメータ:メソッド引数 */
	public static final String PN_ARGS = "_args";
	public static final String PN_SEQ = "_seq";

	public static final String PN_LOADING_SCRIPT = "_loadscript";
	public static final String PN_USE_AJAX = "_useajax";
	public static final String PN_ACTIONPAGE_ID = "_apid";
	public static final String PN_PARENT_ACTIONPAGE_ID = "_papid";

	public static final String PN_APPLICATION_PARAMS = "ls_actionPage_APPLICATION_PARAMS";

	/**
	 * tokenToList splits the _args parameter on this delimiter into positional arguments, and a
	 * token equal to ARGS_ISNULL becomes a null argument.
	 */
	public static final String DELIMITER_ARGS = "$$_%_$$";
	public static final String ARGS_ISNULL = "ls_ajax_arguments_is_NULLSTRING";

	/**
	 * On an action method, execute fetches a connection from the controller before invoking it;
	 * with autoCommit true it commits on success and rolls back on failure, with false it leaves
	 * the transaction alone.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface UseJDBC {
		boolean autoCommit() default true;
	}

	/**
	 * May be placed on the page class, the method, or both. The field checks run only when both
	 * are enabled, and the alert is shown only when both allow it.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DefaultCheckReqest {
		boolean isEnabled() default true;
		boolean isShowAlert() default true;
	}

	/**
	 * Applies to public String fields; when absent or true the value is HTML-escaped before
	 * rendering or JSON output, and false passes it through raw.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface EscapeString {
		/** リクエストパラメータ文字列をHTMLエスケープ文字変換するかどうかを表す */
		boolean isEscapeString() default true;
	}

	private String				contentType			= "text/html;charset=UTF-8";

	/**
	 * Being public, this flag is also copied into the template context and Ajax replies like any
	 * other field.
	 */
	public Boolean				checkBoot			= new Boolean(false);
	protected transient ActionSubSession subSession;
	protected transient HttpServletRequest				request;
	protected transient HttpServletResponse				response;

	/**
	 * show(String) overwrites this, so a later show() reuses whichever template was shown last.
	 */
	private String				templateName		= "common/default.html";
	/**
	 * Created lazily by checkVelocityContext and set to null after every merge, so values added
	 * through setContenxt only reach the next render.
	 */
	private VelocityContext		velocityContext		= null;

	private boolean				strictSession		= true;
	/**
	 * Regenerated whenever a caller asks for an increment, and sent to the client as _seq or
	 * newSequence.
	 */
	private String				sequenceValue		= null;
	/**
	 * Non-null only while showWithAlert is rendering; merge turns it into an alert call in the
	 * load script.
	 */
	private String				alertMessage		= null;
	private String				formName			= "form1";
	private boolean				useAjax				= false;

	protected transient Logger	logger				= null;

	/**
	 * Also the key under which a parent page stores this page in its subActionPage map.
	 */
	protected String			actionPageId		= null;

	protected ActionPage		parentPage			= null;
	/**
	 * Child pages keyed by actionPageId; setParentPage adds to it, closeSubPage removes from it,
	 * and execute dispatches into it.
	 */
	protected HashMap<String,ActionPage>			subActionPage		= new HashMap<String,ActionPage>();

	/**
	 * The connection bound for a UseJDBC action, returned by getConnection while set.
	 */
	private transient Connection conn				= null;
	/**
	 * Extra connections that getConnection hands out when no connection is bound, kept here so
	 * releaseJDBCConnection can close them.
	 */
	private transient List<Connection> connList	= new ArrayList<Connection>();

	/**
	 * Public, so it also reaches the template context under the name selfClassName.
	 */
	public String				selfClassName		= getClass().getName();
	/**
	 * Set by execute from the _method parameter; being public it is also exposed to templates.
	 */
	public String				methodName;

	/**
	 * JavaScript prefix for the _loadscript context value; merge appends each component's own load
	 * script to it.
	 */
	private String				loadscript			= "";

	/**
	 * The id is the hex form of current millis plus hashCode, for example 1000 + 15 = 1015, which
	 * gives "3f7".
	 */
	public ActionPage() {
		this.actionPageId = Long.toHexString(System.currentTimeMillis() + this.hashCode());
	}

	/**
	 * showDialog and startNewSubSession look up exactly this (request, response) signature, so a
	 * subclass needs it to be opened that way.
	 */
	public ActionPage(HttpServletRequest request, HttpServletResponse response) {
		this();
		if (request.getAttribute(ActionPage.class.getName() + ".checkBoot") != null) {
			this.checkBoot = (Boolean) request.getAttribute(ActionPage.class.getName() + ".checkBoot");
		}
		init(request, response);
	}

	/**
	 * connList is transient and comes back null after deserialization, so it is recreated here;
	 * conn stays null until an action binds one.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.connList = new ArrayList<Connection>();
	}

	/**
	 * The subsession comes from the request attribute set by the controller and may be null.
	 */
	public void init(HttpServletRequest request, HttpServletResponse response) {
		ActionSubSession subSession = (ActionSubSession) request.getAttribute(ActionController.RA_CURRENT_SUBSESSION);
		init(subSession, request, response);
	}

	/**
	 * Logger, subsession, request and response are transient, so this must run before any other
	 * method after the page is reloaded or reused.
	 */
	public void init(ActionSubSession subSession, HttpServletRequest request, HttpServletResponse response) {
		this.logger = Logger.getLogger(this.getClass());
		this.subSession = subSession;
		this.request = request;
		this.response = response;

		// Gives each ICheckableRequest component its field name, so that it can match its request
		// parameter.
		for (Field field : this.getClass().getFields()) {
			if (Modifier.isPublic(field.getModifiers())) {
				try {
					Object ctxobj = field.get(this);
					if (ctxobj instanceof ICheckableRequest) {
						ICheckableRequest checkableRequest = (ICheckableRequest)ctxobj;
						checkableRequest.setName(field.getName());
					}
				} catch (Exception x) {
					throw new RuntimeException(x);
				}
			}
		}

	}

	/**
	 * Returns null once releaseJDBCConnection has cleared the request, so the methods that depend
	 * on it fail after release.
	 */
	public ActionController getController() {
		if (this.request != null) {
			return (ActionController) this.request.getAttribute(ActionController.RA_CURRENT_CONTROLLER);
		} else {
			return null;
		}
	}

	/**
	 * getSession(true) creates an HTTP session if none exists, here and in the two helpers below.
	 */
	protected Object getSessionAttribute(String name) {
		return this.request.getSession(true).getAttribute(name);
	}

	protected void setSessionAttribute(String name, Object value) {
		this.request.getSession(true).setAttribute(name, value);
	}

	protected void removeSessionAttribute(String name) {
		this.request.getSession(true).removeAttribute(name);
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getTemplateName() {
		return this.templateName;
	}

	/**
	 * The alert lives only for this render and is cleared in finally even if rendering fails.
	 * Unlike show(), this does not record the page on the subsession.
	 */
	public void showWithAlert(String alertMessage, boolean increment) throws ServletException, IOException {
		try {
			this.alertMessage = alertMessage;
			show(this.templateName, this.response.getWriter(), increment);
		} finally {
			this.alertMessage = null;
		}
	}

	public void showWithAlert(String alertMessage) throws ServletException, IOException {
		showWithAlert(alertMessage, true);
	}

	/**
	 * After rendering, a top-level page records itself as the subsession's page; a child page
	 * leaves its parent recorded.
	 */
	public void show() throws ServletException, IOException {
		show(this.templateName, this.response.getWriter());
		if (this.subSession != null) {
			if (this.parentPage == null) {
				this.subSession.setActionPage(this);
			}
		}
	}

	public void show(String templateName) throws ServletException, IOException {
		show(templateName, this.response.getWriter());
		if (this.subSession != null) {
			if (this.parentPage == null) {
				this.subSession.setActionPage(this);
			}
		}
	}

	/**
	 * Writes to the given writer and, unlike show(), does not record the page on the subsession.
	 */
	public void show(PrintWriter out) throws ServletException, IOException {
		show(this.templateName, out);
	}

	public void show(String templateName, PrintWriter out) throws ServletException, IOException {
		show(templateName, out, true);
	}

	/**
	 * Stores the template name first, so later calls to show() reuse it.
	 */
	protected void show(String templateName, PrintWriter out, boolean increment) throws ServletException, IOException {
		setTemplateName(templateName);
		merge(this.templateName, out, increment);
	}

	/**
	 * Renders into a string instead of the response, but still sets the response content type and
	 * still consumes the current context.
	 */
	public String getMergedString(String templateName) throws ServletException, IOException {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		merge(templateName, pw);
		return sw.toString();
	}

	public void merge(String templateName) throws ServletException, IOException {
		merge(templateName, this.response.getWriter());
	}

	public void merge(String templateName, PrintWriter out) throws ServletException, IOException {
		merge(templateName, out, true);
	}

	/**
	 * The context is created first so that onStartShow can add values to it before the public
	 * fields are copied over.
	 */
	private void merge(String templateName, PrintWriter out, boolean increment) throws ServletException, IOException {
		checkVelocityContext(increment);
		try {
			onStartShow(this.velocityContext);
		} catch (Exception x) {
			throw new ServletException(x);
		}
		String tempLoadscript = getLoadscript();
		Field[] fields = this.getClass().getFields();
		// Collects one handler per WebDataTable, attached only for the duration of this merge.
		EventCartridge eventCartridge = new EventCartridge();

		for (int i = 0; i < fields.length; i++) {
			if (Modifier.isPublic(fields[i].getModifiers())) {
				try {
					Object ctxobj = fields[i].get(this);
					if (ctxobj instanceof ICheckableRequest) {
						ICheckableRequest checkableRequest = (ICheckableRequest)ctxobj;
						checkableRequest.setName(fields[i].getName());
						if (checkableRequest.getLoadscript() != null && !checkableRequest.getLoadscript().equals("")) {
							tempLoadscript = tempLoadscript + checkableRequest.getLoadscript();
						}
					}
					if (ctxobj instanceof WebDataTable) {
						// Reads a Boolean request attribute that the controller must have set; any
						// exception for a field is printed by the catch below and that field is
						// left out of the context.
						if ( ((Boolean)this.request.getAttribute(ActionController.PN_UseStaticParameterName)).booleanValue()) {
							((WebDataTable<?>)ctxobj).setId(fields[i].getName());
						}
						// The table itself never reaches the template; its page context and
						// matching handler do.
						WebDataTable.PageContext pageCtxobj =  ( (WebDataTable<?>)ctxobj).toPageContext();
						ctxobj = pageCtxobj;
						eventCartridge.addEventHandler(new WebDataTable.PageVelocityHandler(pageCtxobj));
						setContenxt(fields[i].getName(), ctxobj, increment);
					} else if (ctxobj instanceof String) {
						// Strings are escaped unless the field carries EscapeString with
						// isEscapeString false.
						if (fields[i].isAnnotationPresent(EscapeString.class)) {
							EscapeString escapeString = fields[i].getAnnotation(EscapeString.class);
							boolean isEscapeString = escapeString.isEscapeString();
							if (isEscapeString){
								String strCtxobj = (String)ctxobj;
								setContenxt(fields[i].getName(), HTML.escape(strCtxobj), increment);
							}else{
								setContenxt(fields[i].getName(), ctxobj, increment);
							}
						}else{
							String strCtxobj = (String)ctxobj;
							setContenxt(fields[i].getName(), HTML.escape(strCtxobj), increment);
						}
					} else {
						setContenxt(fields[i].getName(), ctxobj, increment);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The content type is set before any template output is written.
		this.response.setContentType(getContentType());
		if (this.alertMessage != null) {
			// The alert text is placed inside a single-quoted JavaScript string in the load
			// script.
			tempLoadscript = tempLoadscript + "  alert('" + this.alertMessage + "');\n";
		}
		this.velocityContext.put(PN_LOADING_SCRIPT, tempLoadscript);
		this.velocityContext.attachEventCartridge(eventCartridge);
		try {
			Template template = getVelocityEngine().getTemplate(templateName);

			template.merge(this.velocityContext, out);
		} catch (ResourceNotFoundException x) {
			out.println("<html><body>" + x.getLocalizedMessage() + "</body></html>");
			return;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			// Runs on every path: the context is dropped and the writer closed, so each merge
			// produces one complete output.
			this.velocityContext.attachEventCartridge(null);
			this.velocityContext = null;
			out.flush();
			out.close();
		}
	}

	/**
	 * Does nothing if a context exists, so only the first caller's increment counts. For example,
	 * setContenxt (which passes true) followed by showWithAlert(msg, false) still ends up with a
	 * regenerated sequence.
	 */
	private void checkVelocityContext(boolean increment) {
		if (this.velocityContext != null) {
			return;
		}
		String id = "";
		if (this.subSession != null) {
			id = this.subSession.getID();
		}
		this.sequenceValue = getSequenceValue(increment);
		this.velocityContext = new VelocityContext();
		this.velocityContext.put(PN_JSESSION_ID, getJsessionID());
		this.velocityContext.put(PN_SELF_URL, this.request.getContextPath() + this.request.getServletPath());
		// Example: context path "/app", servlet "/act", subsession "S", page id "3f7", sequence
		// "3f8" and no parent give "/app/act?_sbsid=S&_apid=3f7&_seq=3f8".
		this.velocityContext.put(PN_SELF_GET_URL, this.request.getContextPath() + this.request.getServletPath() + "?"
						+ PN_SUBSESSION_ID + "=" + id
						+ "&" + PN_ACTIONPAGE_ID + "=" + this.actionPageId
						+ "&" + PN_SEQ + "=" + this.sequenceValue
						+ (this.parentPage != null?"&" + PN_PARENT_ACTIONPAGE_ID + "=" + this.parentPage.actionPageId:""));
		this.velocityContext.put(PN_FORM_NAME, getFormName());
		this.velocityContext.put(PN_SUBSESSION_ID, id);
		this.velocityContext.put(PN_CLASS, getClass().getName());
		this.velocityContext.put(PN_SEQ, this.sequenceValue);
		this.velocityContext.put(PN_USE_AJAX, this.isUseAjax());
		this.velocityContext.put(PN_ACTIONPAGE_ID, this.actionPageId);
		// A top-level page reports its own id as the parent id, so the client always receives a
		// value.
		if (parentPage != null) {
			this.velocityContext.put(PN_PARENT_ACTIONPAGE_ID, parentPage.actionPageId);
		} else {
			this.velocityContext.put(PN_PARENT_ACTIONPAGE_ID, this.actionPageId);
		}
	}

	/**
	 * Returns the same control values as the context without creating one; every value is a
	 * string, with _useajax as "true" or "false", and an empty subsession id when there is no
	 * subsession.
	 */
	public HashMap<String, String> getControlParams(boolean increment) {
		HashMap<String,String> result = new HashMap<String,String>();
		this.sequenceValue = getSequenceValue(increment);
		result.put(PN_JSESSION_ID , getJsessionID());
		result.put(PN_SELF_URL, this.request.getContextPath() + this.request.getServletPath());
		result.put(PN_FORM_NAME, getFormName());
		result.put(PN_SUBSESSION_ID, this.subSession!=null?this.subSession.getID():"");
		result.put(PN_CLASS , getClass().getName());
		result.put(PN_SEQ, this.sequenceValue);
		result.put(PN_USE_AJAX, String.valueOf(isUseAjax()));
		result.put(PN_ACTIONPAGE_ID, this.actionPageId);
		if (parentPage != null) {
			result.put(PN_PARENT_ACTIONPAGE_ID, parentPage.actionPageId);
		} else {
			result.put(PN_PARENT_ACTIONPAGE_ID, this.actionPageId);
		}
		return result;
	}

	public void setContenxt(String key, Object value) {
		setContenxt(key, value, true);
	}

	/**
	 * Creates the context on first use with the given increment.
	 */
	private void setContenxt(String key, Object value, boolean increment) {
		checkVelocityContext(increment);
		this.velocityContext.put(key, value);
	}

	public void execute(ActionSubSession subSession, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Clears any alert left over from an earlier request on this page instance.
		this.alertMessage = null;
		String reqActionPageId = request.getParameter(PN_ACTIONPAGE_ID);
		// The request goes to a child only when it names another page id that is present in
		// subActionPage; an unknown id falls through to this page.
		if (reqActionPageId != null && !this.actionPageId.equals(reqActionPageId)) {
			ActionPage subActionPage = this.subActionPage.get(reqActionPageId);
			if (subActionPage != null) {
				subActionPage.execute(subSession, request, response);
				return;
			}
		}

		init(subSession, request, response);

		this.methodName = request.getParameter(PN_METHOD);
		// An empty method name just renders the page, while a missing one falls through to
		// doDefault below.
		if ("".equals(this.methodName)) {
			show();
			return;
		}

		// Tokens shaped like a JSON object that mention "class" are deserialized by LSJson; any
		// other token stays a String. For example "abc$$_%_$$ls_ajax_arguments_is_NULLSTRING"
		// becomes ["abc", null], both typed as String.
		String argStr = request.getParameter(PN_ARGS);
		Class<?>[] argsClass = null;
		Object[] argsObject = null;
		if (argStr != null && !argStr.equals("")) {
			List<String> l = tokenToList(argStr, DELIMITER_ARGS);

			argsClass = new Class[l.size()];
			argsObject = new Object[l.size()];
			for (int i = 0; i < l.size(); i++) {
				String arg = l.get(i);
				if (arg != null && arg.startsWith("{") && arg.endsWith("}") && arg.indexOf("class") > -1) {
					argsObject[i] = LSJson.deserialize(arg);
					argsClass[i] = argsObject[i].getClass();
				} else {
					argsObject[i] = arg;
					argsClass[i] = String.class;
				}
			}
			// Stored so that getActionMethodArguments can reach the arguments during the action.
			if (argsObject.length > 0) {
				getRequest().setAttribute(ActionPage.class.getName() + "_args", argsObject);
			}
		}

		Method method = null;

		if (this.methodName != null) {
			try {
				// getMethod needs an exact match on the parameter types derived above, and a null
				// argsClass selects a no-argument method.
				method = this.getClass().getMethod(this.methodName, argsClass);
				// 要求から呼べるのはページのメソッドとフレームワークのアクションだけ
				if (!ActionPage.class.isAssignableFrom(method.getDeclaringClass())
						|| (FRAMEWORK_PAGES.contains(method.getDeclaringClass()) && !FRAMEWORK_ACTIONS.contains(method.getName()))) {
					throw new NoSuchMethodException(this.methodName);
				}
			} catch (NoSuchMethodException e) {
				System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
				System.out.println("@@@ Error in ActionPage[" + getClass().getName());
				System.out.println("@@@ " + e.getClass().getName());
				System.out.println("@@@ " + e.getLocalizedMessage());
				System.out.println("@@@ " + argsToString(this.methodName, argsClass, argsObject));
				System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
				method = this.getClass().getMethod("doDefault");
			}
		}
		if (method == null) {
			method = this.getClass().getMethod("doDefault");
		}

		// The hook receives the name of the method that is actually invoked, doDefault included.
		onStartAction(method.getName());

		boolean useJdbcAndAuto = false;
		try {
			// Binding conn makes getConnection return this same connection throughout the action.
			if (method.isAnnotationPresent(UseJDBC.class)) {
				this.conn = getController().getConnection(this.request);
				UseJDBC useJdbcAnno = method.getAnnotation(UseJDBC.class);
				useJdbcAndAuto = useJdbcAnno.autoCommit();
			}
			// When the check fails, onDefaultCheckRequestError has already written the response
			// and the action is not invoked.
			if (checkRequest(method)) {
				try {
					method.invoke(this, argsObject);
				} catch (IllegalArgumentException x) {
					System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
					System.out.println("@@@ Error in ActionPage[" + getClass().getName());
					System.out.println("@@@ " + x.getClass().getName());
					System.out.println("@@@ " + x.getLocalizedMessage());
					System.out.println("@@@ " + argsToString(method.getName(), argsClass, argsObject));
					System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
					throw new IllegalArgumentException(argsToString(method.getName(), argsClass, argsObject));
				}
			}
			if (useJdbcAndAuto) {
				this.conn.commit();
			}
		} catch (InvocationTargetException x) {
			if (useJdbcAndAuto) {
				this.conn.rollback();
			}
			if (x.getCause() instanceof Exception) {
				if (!(x.getCause() instanceof LSApplicationException)) {
					onExceptionAction((Exception) x.getCause());
				}
			} else {
				onExceptionAction(new Exception(x.getCause()));
			}
		} catch (Exception x) {
			if (useJdbcAndAuto) {
				this.conn.rollback();
			}
			onExceptionAction(x);
		}
	}

	/**
	 * Example: "save" with [String] and ["a"] gives "save{ java.lang.String : 'a'}", a second null
	 * argument adds " , java.lang.String : 'null'", and null classes give "save{null}".
	 */
	private static String argsToString(String methodName, Class<?>[] argsClass, Object[] argsObject) {
		String args = "";
		if (argsClass != null) {
			int i = 0;
			for (Class<?> clazz : argsClass) {
				args += (i == 0?" ":" , ");
				args += clazz.getName()
						+ " : "
						+ (argsObject != null && argsObject[i] != null?"'" + argsObject[i].toString() + "'":"'null'");
				i++;
			}
		} else {
			args += "null";
		}
		return methodName + "{" + args + "}";
	}

	/**
	 * Null when the request carried no _args.
	 */
	public Object[] getActionMethodArguments() {
		return (Object[]) getRequest().getAttribute(ActionPage.class.getName() + "_args");
	}

	/**
	 * Every public ICheckableRequest field is checked, not just up to the first failure, so all
	 * errors are collected and reported together.
	 */
	private boolean checkRequest(Method method) {
		boolean				classShowAlert				= true;
		boolean				classDefaultCheckEnabled	= true;
		boolean				methodShowAlert 			= true;
		boolean				methodDefaultCheckEnabled   = true;
		DefaultCheckReqest defaultCheck = null;
		this.logger.debug("");
		this.logger.debug("*** " + method.getName() + " ************");
		if (this.getClass().isAnnotationPresent(DefaultCheckReqest.class)) {
			defaultCheck = this.getClass().getAnnotation(DefaultCheckReqest.class);
			classDefaultCheckEnabled = defaultCheck.isEnabled();
			classShowAlert = defaultCheck.isShowAlert();
		}
		if (method.isAnnotationPresent(DefaultCheckReqest.class)) {
			defaultCheck = method.getAnnotation(DefaultCheckReqest.class);
			methodDefaultCheckEnabled = defaultCheck.isEnabled();
			methodShowAlert	= defaultCheck.isShowAlert();
		}
		// The class and method settings combine with AND, so a method with isEnabled false skips
		// the checks even on a class that enables them.
		if (classDefaultCheckEnabled && methodDefaultCheckEnabled) {
			ArrayList<ICheckableRequest> errorComponents = new ArrayList<ICheckableRequest>();
			this.logger.debug("*defaut checkRequest : true");
			for (Field f : this.getClass().getFields()) {
				try {
					if (Modifier.isPublic(f.getModifiers()) == false) {
						continue;
					}
					if (f.get(this) instanceof ICheckableRequest) {
						ICheckableRequest webComponent = (ICheckableRequest) f.get(this);
						if (!webComponent.checkRequest(getRequest())) {
							errorComponents.add(webComponent);
						}
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			if (errorComponents.size() == 0) {
				return true;
			}
			onDefaultCheckRequestError(method.getName(), errorComponents, classShowAlert&&methodShowAlert);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A subclass may override this to report check failures differently; the default below depends
	 * on whether the request is Ajax.
	 */
	protected void onDefaultCheckRequestError(String methodName, ArrayList<ICheckableRequest> errorComponents, boolean showAlert) {
		StringBuilder errors = new StringBuilder();
		for (ICheckableRequest webComponent : errorComponents) {
			if (errors.length() > 0) {
				// These are the two characters backslash and n, which become a line break once
				// placed inside the JavaScript alert string built by merge.
				errors.append("\\n");
			}
			errors.append(webComponent.getErrorMessages());
		}
		try {
			if (isAjaxRequest(getRequest())) {
				if (showAlert) {
					writeAjaxExceptionResponse(errors.toString());
				} else {
					JSONObject responseObject = new JSONObject();
					responseObject.put("errors", errors);
					writeAjaxResponse(responseObject);
				}
			} else {
				if (showAlert) {
					showWithAlert(errors.toString());
				} else {
					show();
				}
			}
		} catch (Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * The handler is chosen by the X-Requested-With header.
	 */
	private void onExceptionAction(Exception x) throws Exception {
		if (isAjaxRequest()) {
			onAjaxExceptionAction(x);
		} else {
			onExecExceptionAction(x);
		}
	}

	/**
	 * By default the exception is rethrown and propagates out of execute.
	 */
	protected void onExecExceptionAction(Exception x) throws Exception {
		throw x;
	}

	protected void onAjaxExceptionAction(Exception x) throws Exception {
		x.printStackTrace(System.err);
		String message = x.getClass().getName() + ":" + x.getLocalizedMessage();
		// A line is appended for each throwable in the chain that has a cause, starting from x
		// itself.
		for (Throwable t = x; t.getCause() != null;) {
			message += "\n" + t.getClass().getName() + ":" + t.getLocalizedMessage();
			t = t.getCause();
		}
		writeAjaxExceptionResponse(message);
	}

	/**
	 * Regenerates the sequence and closes the writer, so nothing else can be written to this
	 * response.
	 */
	public void writeAjaxExceptionResponse(String errorMessage) throws Exception {
		JSONObject responseObject = new JSONObject();
		responseObject.put("__exception", errorMessage);
		responseObject.put("newSequence", getSequenceValue(true));
		response.getWriter().print(responseObject.toString());
		response.getWriter().flush();
		response.getWriter().close();
	}

	public void writeAjaxSequenceErrorResponse(String errorMessage) throws Exception {
		JSONObject responseObject = new JSONObject();
		responseObject.put("__sequenceerror", errorMessage);
		// Unlike the exception reply, this keeps the current sequence value.
		responseObject.put("newSequence", getSequenceValue(false));
		response.getWriter().print(responseObject.toString());
		response.getWriter().flush();
		response.getWriter().close();
	}

	/**
	 * Must be the last call on the page for a request, because it also detaches request and
	 * response.
	 */
	public void releaseJDBCConnection() throws Exception {
		try {
			if (this.connList.size() > 0) {
				for (int i = 0; i < this.connList.size(); i++) {
					try {
						if (!this.connList.get(i).isClosed())
							this.connList.get(i).close();
					} catch (Exception x) {
						// Each failed close is passed to the hook and the loop goes on with the
						// next connection.
						onReleaseConnectionExcepion(x);
					}
				}
				this.connList.clear();
			}
			if (this.conn != null) {
				if (!this.conn.isClosed()) {
					this.conn.close();
				}
			}
			this.conn = null;
			this.request = null;
			this.response = null;
		} catch (Exception x) {
			// An exception on the bound connection skips the clearing of conn, request and
			// response.
			onReleaseConnectionExcepion(x);
		}
	}

	/**
	 * Does nothing by default, so close failures are dropped unless a subclass overrides it.
	 */
	protected void onReleaseConnectionExcepion(Exception x) throws Exception{

	}

	/**
	 * Entry point used by forward: it attaches the current request and response to a freshly
	 * created page.
	 */
	public void doDefault(HttpServletRequest request, HttpServletResponse response) throws Exception {
		init(request, response);
		doDefault();
	}

	/**
	 * An Ajax request gets the current sequence, without regeneration, plus each component's
	 * default information under its field name plus "_defaultInformation", such as
	 * "userName_defaultInformation".
	 */
	public void doDefault() throws Exception {
		onStartAction("doDefault");
		if (isAjaxRequest()) {
			JSONObject responseObject = new JSONObject();
			responseObject.put("newSequence", getSequenceValue(false));
			for (Field f : this.getClass().getFields()) {
				if (Modifier.isPublic(f.getModifiers()) == false) {
					continue;
				}
				Object field = f.get(this);
				if (field instanceof ICheckableRequest) {
					responseObject.put(f.getName() + "_defaultInformation",
							((ICheckableRequest)field).getDefaultInformation());
				}
			}
			response.getWriter().print(responseObject.toString());
			response.getWriter().flush();
			response.getWriter().close();
		} else {
			show();
		}
	}

	@DefaultCheckReqest(isEnabled=false)
	public void forward(String className) throws Exception {
		ActionPage newPage = getController().createActionPage(className, this.request, this.response);
		newPage.doDefault(this.request, this.response);
	}

	@DefaultCheckReqest(isEnabled=false)
	public void startNewSubSession(HashMap args) throws Exception {
		if (this.subIdMap == null) {
			this.subIdMap = new HashMap<Integer, String>();
		}
		String className = (String) args.get("className");
		int seq = args.get("seq") != null? Integer.parseInt(args.get("seq").toString()):0;
		String subSessionId = this.subIdMap.get(seq);

		ActionPage subSessionPage = null;
		// closeSessionで閉じたサブセッションは作り直す
		if (subSessionId == null || getSessionAttribute(subSessionId) == null) {
			// initialize is false, and asSubclass throws ClassCastException for a class outside
			// the ActionPage hierarchy.
			Constructor<?> constructor = Class.forName(className, false, ActionPage.class.getClassLoader()).asSubclass(ActionPage.class).getConstructor(new Class[] {HttpServletRequest.class, HttpServletResponse.class });
			subSessionPage =  (ActionPage) constructor.newInstance(new Object[]{getRequest(), getResponse()});
			ActionSubSession newSubSession = new ActionSubSession(subSessionPage);
			setSessionAttribute(newSubSession.getID(), newSubSession);
			this.subIdMap.put(seq, newSubSession.getID());
		} else {
			ActionSubSession subSession = (ActionSubSession) getSessionAttribute(subSessionId);
			subSessionPage =  subSession.getActionPage();
			// A reused page must be reattached to the current request before it renders.
			subSessionPage.init(subSession, getRequest(), getResponse());
		}

		// Exposes the arguments to the sub page's script as ls.args.
		String loadScript = "  var temp = " + LSJson.serialize(args) +";\n  ls.args = temp.values;\n";
		subSessionPage.setLoadscript(loadScript);
		subSessionPage.doDefault();
	}

	/**
	 * Not transient, so the slot mapping persists with the page.
	 */
	private HashMap<Integer, String> subIdMap = null;

	/** フレームワークのページクラスと、そのうち要求から呼べるアクションメソッド */
	private static final List<Class<?>> FRAMEWORK_PAGES = Arrays.asList(ActionPage.class, SQLActionPage.class, DefaultPage.class, DefaultDialog.class);
	private static final List<String> FRAMEWORK_ACTIONS = Arrays.asList("doDefault", "forward", "startNewSubSession",
			"showDialog", "closeSubPage", "startJavaApp", "onJavaAppCallBack", "onButtonClick");

	/**
	 * Example: "a$$_%_$$b" gives ["a","b"], a trailing delimiter yields a last element "" rather
	 * than null, and a string with no delimiter yields one element.
	 */
	private List<String> tokenToList(String value, String delimiter) {
		List<String> list = new ArrayList<String>();
		int i = 0;
		int j = value.indexOf(delimiter);
		while (j >= 0) {
			list.add(ARGS_ISNULL.equals(value.substring(i, j)) ? null : value.substring(i, j));
			i = j + delimiter.length();
			j = value.indexOf(delimiter, i);
		}
		if (ARGS_ISNULL.equals(value.substring(i))) {
			list.add(null);
		} else {
			list.add(value.substring(i));
		}
		return list;
	}

	protected void onStartAction(String methodName) throws Exception {
	}

	protected void onStartShow() throws Exception {
	}

	/**
	 * merge calls this right after the context exists; by default it delegates to the no-argument
	 * version.
	 */
	protected void onStartShow(VelocityContext velocityContext) throws Exception {
		onStartShow();
	}

	public boolean isStrictSession() {
		return this.strictSession;
	}

	public void setStrictSession(boolean strictSession) {
		this.strictSession = strictSession;
	}

	public String getSequenceValue() {
		return this.sequenceValue;
	}

	/**
	 * Two pages with equal hashCode calling within the same millisecond get the same value.
	 */
	public String getSequenceValue(boolean increment) {
		if (increment) {
			this.sequenceValue = Long.toHexString(System.currentTimeMillis() + this.hashCode());
			return this.sequenceValue;
		} else {
			return this.sequenceValue;
		}
	}

	public String getContentType() {
		return this.contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFormName() {
		return this.formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public void valueBound(HttpSessionBindingEvent e) {
	}

	public void valueUnbound(HttpSessionBindingEvent e) {
	}

	public void writeAjaxResponse() throws Exception {
		writeAjaxResponse("");
	}

	public void writeAjaxResponse(boolean increment) throws Exception {
		writeAjaxResponse("", increment);
	}

	public void writeAjaxResponse(JSONObject responseObject) throws Exception {
		writeAjaxResponse("", responseObject);
	}

	public void writeAjaxResponse(JSONObject responseObject, boolean increment) throws Exception {
		writeAjaxResponse("", responseObject, increment);
	}

	public void writeAjaxResponse(String content) throws Exception {
		JSONObject responseObject = new JSONObject();
		writeAjaxResponse(content, responseObject);
	}

	public void writeAjaxResponse(String content, boolean increment) throws Exception {
		JSONObject responseObject = new JSONObject();
		writeAjaxResponse(content, responseObject, increment);
	}

	public void writeAjaxResponse(String content, JSONObject responseObject) throws Exception {
		writeAjaxResponse(content, responseObject, true);
	}

	/**
	 * Field handling mirrors merge: tables become summary objects, strings are escaped unless
	 * EscapeString(false), and other values go in as they are. The control keys and "content" are
	 * put afterwards and overwrite any public field of the same name.
	 */
	public void writeAjaxResponse(String content, JSONObject responseObject, boolean increment) throws Exception {
		Field[] fields = this.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			if (Modifier.isPublic(fields[i].getModifiers())) {
				try {
					Object ctxobj = fields[i].get(this);
					if (ctxobj instanceof WebDataTable) {
						WebDataTable<?> table = (WebDataTable<?>) ctxobj;
						JSONObject tableAttribute = new JSONObject();
						tableAttribute.put("active", table.isActive());
						tableAttribute.put("hasNextPage", table.hasNextPage());
						tableAttribute.put("hasPreviousPage", table.hasPreviousPage());
						tableAttribute.put("rowCount", table.getRowCount());
						tableAttribute.put("pageStartRowNum", table.getPageStartRowNum());
						tableAttribute.put("pageEndRowNum", table.getPageEndRowNum());
						tableAttribute.put("pager", table.getPagerTag());
						boolean hasError = !(table.getErrors().isEmpty());
						tableAttribute.put("hasError", hasError);
						tableAttribute.put("errors", table.getErrorMessages());
						responseObject.put(fields[i].getName(), tableAttribute);
					} else if (ctxobj instanceof String) {
						if (fields[i].isAnnotationPresent(EscapeString.class)) {
							EscapeString escapeString = fields[i].getAnnotation(EscapeString.class);
							boolean isEscapeString = escapeString.isEscapeString();
							if (isEscapeString){
								String strCtxobj = (String)ctxobj;
								responseObject.put(fields[i].getName(), HTML.escape(strCtxobj));
							}else{
								responseObject.put(fields[i].getName(), ctxobj);
							}
						}else{
							String strCtxobj = (String)ctxobj;
							responseObject.put(fields[i].getName(), HTML.escape(strCtxobj));
						}
					} else {
						responseObject.put(fields[i].getName(), ctxobj);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		responseObject.put("newSequence", getSequenceValue(increment));
		// getID is called without a null check, so subSession must be set.
		responseObject.put(PN_SUBSESSION_ID, this.subSession.getID());
		responseObject.put(PN_ACTIONPAGE_ID, this.actionPageId);
		if (parentPage != null) {
			responseObject.put(PN_PARENT_ACTIONPAGE_ID, parentPage.actionPageId);
		} else {
			responseObject.put(PN_PARENT_ACTIONPAGE_ID, this.actionPageId);
		}

		responseObject.put("content", content);
		this.response.getWriter().print(responseObject.toString());
		this.response.getWriter().flush();
		this.response.getWriter().close();
	}

	public boolean isUseAjax() {
		return this.useAjax;
	}

	public void setUseAjax(boolean useAjax) {
		this.useAjax = useAjax;
	}

	@Override
	public <E extends Serializable> void dataChanged(TableEvent<?> e, TableEvent.Operation operation) {
	}

	@Override
	public <E extends Serializable> void rowDeleting(TableEvent<?> e) throws Exception {
	}

	@Override
	public <E extends Serializable> boolean rowFiltering(TableEvent<?> e) {
		return true;
	}

	@Override
	public <E extends Serializable> void rowValidating(TableEvent<?> e) throws Exception {
	}

	public String getActionPageId() {
		return this.actionPageId;
	}

	public ActionPage getParentPage() {
		return this.parentPage;
	}

	/**
	 * Registers this page in the parent's map so that execute can route to it; the parent must not
	 * be null.
	 */
	public void setParentPage(ActionPage parentPage) {
		this.parentPage = parentPage;
		this.parentPage.addSubPage(this);
	}

	@DefaultCheckReqest(isEnabled=false)
	public void closeSubPage(){
		parentPage.subActionPage.remove(this.actionPageId);
	}

	private void addSubPage(ActionPage actionPage) {
		this.subActionPage.put(actionPage.actionPageId, actionPage);
	}

	/**
	 * Outside a UseJDBC action each call hands out a new connection, so three calls produce three
	 * tracked connections.
	 */
	public Connection getConnection() throws Exception {
		if (this.conn == null) {
			Connection provideConn = getController().getConnection(this.request);
			this.connList.add(provideConn);
			return provideConn;
		} else {
			return this.conn;
		}
	}

	public HttpServletRequest getRequest() {
		return this.request;
	}

	public HttpServletResponse getResponse() {
		return this.response;
	}

	public ActionSubSession getSubSession() {
		return this.subSession;
	}

	/**
	 * Once the attribute is removed, startNewSubSession builds a new subsession for that slot.
	 */
	public void closeSession() throws Exception {
		removeSessionAttribute(getSubSession().getID());
	}

	public boolean isAjaxRequest() {
		return isAjaxRequest(getRequest());
	}

	/**
	 * The header name is looked up by the servlet container, and its value must be exactly
	 * "XMLHttpRequest".
	 */
	public boolean isAjaxRequest(HttpServletRequest request) {
		String xRequestWith = request.getHeader("x-requested-with");
		if (xRequestWith != null && xRequestWith.equals("XMLHttpRequest")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Wraps the class name in an argument map.
	 */
	public void showDialog(String className) throws Exception {
		HashMap<String,String> args = new HashMap<String,String>();
		args.put("className", className);
		showDialog(args);
	}

	public void showDialog(HashMap args) throws Exception {
		Constructor constructor = Class.forName((String)args.get("className"), false, ActionPage.class.getClassLoader()).asSubclass(ActionPage.class).getConstructor(
				new Class[] { HttpServletRequest.class, HttpServletResponse.class }
			);
		// The attributes are set before construction so that the dialog's constructor can already
		// read them. Since the dialog gets a parent, its show() does not record it on the
		// subsession.
		this.getRequest().setAttribute(RA_PARENT_PAGE, this);
		this.getRequest().setAttribute(RA_PARENT_ARGS, args);
		ActionPage dialogPage = (ActionPage) constructor.newInstance(new Object[] {getRequest(), getResponse()});
		dialogPage.setParentPage(this);
		dialogPage.show();
	}

	/**
	 * Returns the map set by showDialog on this same request, or null.
	 */
	public HashMap<String, Serializable> getArguments() {
		return (HashMap)this.request.getAttribute(RA_PARENT_ARGS);
	}

	public String getLoadscript() {
		return this.loadscript;
	}

	public void setLoadscript(String loadscript) {
		this.loadscript = loadscript;
	}

	public String getJsessionID() {
		Cookie[] cookies = getRequest().getCookies();
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			if (cookie.getName() != null) {
				// The cookie name is lowercased before comparing, so "JSESSIONID" also matches.
				if (PN_JSESSION_ID.equals(cookie.getName().toLowerCase())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public UploadFileManager getUploadFileManager() {
		// Looked up in the HTTP session under the class name, and creates a session if there is
		// none.
		return (UploadFileManager)getSessionAttribute(UploadFileManager.class.getName());
	}

	public void startJavaApp(HashMap<String, ?> args) {
	}

	/**
	 * Final, so subclasses handle callbacks by overriding the one-argument version. Parsed
	 * attributes are cached on the request, and null is passed when none could be found.
	 */
	public final void onJavaAppCallBack() {
		Attributes attributes = (Attributes) request.getAttribute(ActionController.RA_JAVA_APPLICATION_CALLBACK_PARAM);
		if (attributes == null) {
			String jsonParams = getRequest().getParameter(PN_APPLICATION_PARAMS);
			IApplicationParams params = null;
			if (jsonParams != null) {
				try {
					params = (IApplicationParams)LSJson.deserialize(jsonParams);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// malformed parameters leave params null
				if (params != null) {
					attributes = params.getAttributes();
					request.setAttribute(ActionController.RA_JAVA_APPLICATION_CALLBACK_PARAM, attributes);
				}
			}
		}
		onJavaAppCallBack(attributes);
	}

	public void onJavaAppCallBack(Attributes attributes) {
	}

	/**
	 * Overridable; by default the engine comes from the controller attached to the current
	 * request.
	 */
	protected VelocityEngine getVelocityEngine() throws Exception {
		return getController().getVelocityEngine();
	}
}
