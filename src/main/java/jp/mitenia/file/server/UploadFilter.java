/*
 * Servlet filter that wraps multipart requests in UploadRequestWrapper. The wrapper parses the
 * body, exposes form fields as ordinary parameters and keeps uploaded files in an
 * UploadFileManager stored in the session. init must run first: it reads a JSON Params object from
 * the init parameter named after the Params class, resolves the directories, and builds the
 * UploadFileItemFactory that creates items by reflection. For split uploads the wrapper
 * accumulates chunks across requests and merges them on the final chunk. It flags each non-final
 * chunk with RA_IMMEDIATELY_RETURN so that later handlers can respond at once.
 */
package jp.mitenia.file.server;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import jp.mitenia.file.common.SplitUploadParams;
import jp.mitenia.soja.LSJson;
import jp.mitenia.web.ActionController;
import jp.mitenia.web.ActionPage;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * @see UploadRequestWrapper
 *
 */
public class UploadFilter implements Filter
{
	/** アップロード受付可否を示す属性名 */
	public static final String	SA_ACCEPTABLE_UPLOAD	= UploadFilter.class.getName() + ".acceptableUpload";
	/** 呼び出し先がレスポンスを終了するためのリクエスト属性名　*/
	public static final String	RA_IMMEDIATELY_RETURN	= UploadFilter.class.getName() + ".immediatelyReturn";

	/**
	 * Used both to build the paths passed to getRealPath and to test whether a configured
	 * directory is relative to WEB-INF.
	 */
	static String FILE_SEP = System.getProperty("file.separator");

	/**
	 * UploadFilterの初期化パラメータです。<br>
	 *
	 */
	public static class Params implements Serializable
	{
		/**
		 * 生成するファイルアイテムのクラス名
		 */
		public String fileItemClassName	= DefaultFileItem.class.getName();

		/**
		 * 一時作業用ディレクトリ
		 */
		public String tempDirectory = null;

		/**
		 * 保存用ディレクトリ
		 */
		public String saveDirectory = null;

		/**
		 * Default:UTF-8
		 */
		public String headerEncoding = "UTF-8";

		/**
		 * Default:16MB<br>
		 * リクエスト全体の最大サイズ
		 */
		public Long sizeMax			= new Long(16 * 1024 * 1024);

		/**
		 * Default:16MB<br>
		 * ファイル1つあたりの最大サイズ
		 */
		public Long fileSizeMax		= new Long(16 * 1024 * 1024);

		public String extension	= null;
	}

	/**
	 * Stays null until init succeeds; doFilter refuses multipart requests without it.
	 */
	private UploadFileItemFactory fileItemFactory;

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException
	{
		ServletRequest req = request;

		/* UploadFilter の初期化において、fileItemFactory=nullになると落ちる */
		if (ServletFileUpload.isMultipartContent((HttpServletRequest)req))
		{
			if (fileItemFactory == null) {
				throw new ServletException("FileItemFactoryName not specified in the initialization parameter.");
			}

			req = new UploadRequestWrapper((HttpServletRequest)req, fileItemFactory);
		}

		chain.doFilter(req, response);
	}

	public void init(FilterConfig config) throws ServletException
	{
		try {
			String paramJsonString = config.getInitParameter(Params.class.getName());
			if (paramJsonString == null) {
				throw new ServletException(Params.class.getName() + " is not found in web.xml.");
			}

			Params params = (Params)LSJson.deserialize(paramJsonString);

			// Directory rule: null falls back to WEB-INF/temp under the web app's real path. A
			// value starting with the separator, such as "/work", becomes the real path of
			// "/WEB-INF/work". Any other value is kept unchanged.
			if (params.tempDirectory == null) {
				params.tempDirectory = config.getServletContext().getRealPath(
					FILE_SEP + "WEB-INF" + FILE_SEP + "temp");
			} else {
				if (params.tempDirectory.startsWith(FILE_SEP)) {
					params.tempDirectory = config.getServletContext().getRealPath(
						FILE_SEP + "WEB-INF" + params.tempDirectory);
				}
			}
			// Same rule as for tempDirectory, with WEB-INF/save as the fallback.
			if (params.saveDirectory == null) {
				params.saveDirectory = config.getServletContext().getRealPath(
					FILE_SEP + "WEB-INF" + FILE_SEP + "save");
			} else {
				if (params.saveDirectory.startsWith(FILE_SEP)) {
					params.saveDirectory = config.getServletContext().getRealPath(
						FILE_SEP + "WEB-INF" + params.saveDirectory);
				}
			}

			// Loads the item class now, so a bad fileItemClassName fails init with a
			// ServletException rather than failing on the first upload.
			fileItemFactory = new UploadFileItemFactory(params);

		} catch(Exception e) {
			throw new ServletException(e);
		}
	}

	public void destroy()
	{
	}

	public static class UploadFileItemFactory implements FileItemFactory
	{
		private Params	params;
		private Class<? extends FileItem> fileItemClass;

		public UploadFileItemFactory(Params params) throws ClassNotFoundException
		{
			this.params = params;
			// The configured class must implement FileItem. The wrapper treats each parsed item as
			// an AbstractFileItem, so in practice the class must extend AbstractFileItem.
			fileItemClass = (Class<? extends FileItem>)
					Class.forName(params.fileItemClassName);
		}

		public FileItem createItem(String fieldName, String contentType, boolean isFormField,
									String fileName)
		{
			try {
				// Looks up the public (String, String, boolean, String) constructor on every call.
				// A class lacking it, or a constructor that throws, becomes a RuntimeException
				// during parsing.
				Constructor<? extends FileItem> cons = fileItemClass.getConstructor(
							new Class<?>[] { String.class, String.class, boolean.class, String.class } );
				return cons.newInstance(fieldName, contentType, isFormField, fileName);

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * These read the Params fields; sizeMax and fileSizeMax default to 16 × 1024 × 1024 =
		 * 16,777,216 bytes.
		 */
		String getHeaderEncoding() { return params.headerEncoding; }
		long getSizeMax() { return params.sizeMax; }
		long getFileSizeMax() { return params.fileSizeMax; }
	}

	/**
	 * 分割アップロードサーバ側実装<br>
	 * 複数回HTTPリクエストで送信されてくるファイルを一時保持し、 <br>
	 * 「SplitUploadParams」で最終アップロード送信だった場合に分割ファイルを結合します。<br>
	 * <code>HttpSession</code>に<code>UploadFileManager</code>クラスのオブジェクトを一つ保持し、
	 * アップロードファイルを管理します。<br>
	 * Used in {@link UploadFilter}.
	 */
	public static class UploadRequestWrapper extends HttpServletRequestWrapper
	{
		private Map<String, String[]>	paramMap = new HashMap<String, String[]>();

		public UploadRequestWrapper(HttpServletRequest request, UploadFileItemFactory factory)
			throws ServletException
		{
			super(request);

			/* セッションがなければ作成する */
			HttpSession	session	= request.getSession(true);
			// Locking the session object serializes requests that reach this point with the same
			// session instance. The shared UploadFileManager is then read, changed and stored by
			// one request at a time.
			synchronized (session)
			{
				// Copies whatever parameters the underlying request already reports, so they stay
				// visible alongside the multipart form fields added below.
				if (getRequest().getParameterMap().size() > 0)
				{
					for (String key : getRequest().getParameterMap().keySet())
						paramMap.put(key, getRequest().getParameterMap().get(key));
				}

				/* 前回までのアップロード情報をセッションから取得する */
				UploadFileManager fmanager = (UploadFileManager)session.getAttribute(UploadFileManager.class.getName());
				// A session without a manager starts with a fresh one, which is stored only if it
				// ends up holding items.
				if (fmanager == null)
					fmanager	= new UploadFileManager();

				ServletFileUpload	fileUpload = new ServletFileUpload(factory);
				fileUpload.setSizeMax(factory.getSizeMax());
				fileUpload.setFileSizeMax(factory.getFileSizeMax());
				fileUpload.setHeaderEncoding(factory.getHeaderEncoding());

				try {
					String	fieldName			= null;
					String	formFieldValue	= null;
					List<AbstractFileItem> items = fileUpload.parseRequest(request);

					/* フォーム項目はparamMapへ、ファイルはUploadFileManagerへ追加する */
					for (AbstractFileItem fileItem : items)
					{
						fieldName = fileItem.getFieldName();
						if (fileItem.isFormField())
						{
							/* 同一フィールド名の複数値に対応 */
							formFieldValue = new String(fileItem.get(), factory.getHeaderEncoding());

							// A repeated field name grows its value array by one; for example, two
							// "tag" parts give {"first", "second"} in arrival order.
							if (paramMap.containsKey(fieldName) && (paramMap.get(fieldName) != null))
							{
								String[] values = paramMap.get(fieldName);

								String[] temp = new String[values.length + 1];

								int i = 0;
								for(String t : values) temp[i++] = t;
								temp[i] = formFieldValue;

								paramMap.put(fieldName, temp);
							} else {
								paramMap.put(fieldName, new String[] { formFieldValue });
							}
						}
						else
						{
							/* 分割アップロード用のパラメータを取得する */
							String	uploadParamStr = getParameter(ActionPage.PN_APPLICATION_PARAMS);
							SplitUploadParams uploadParam = null;
							if (uploadParamStr != null)
								uploadParam = (SplitUploadParams)LSJson.deserialize(uploadParamStr);

							/* 追加パラメータが送信されてこなかった場合 */
							/* このファイルを管理対象として登録 */
							if (uploadParam == null)
							{
								fmanager.getItems().add(fileItem);
							}
							else
							{
								/* 書き込み待ちでないファイルをItemsへ追加する */
								/* 最初の送信であれば、それまでのItemsをクリアする */
								if (uploadParam.isWriteWait == false)
								{
									if (uploadParam.isFirst)
										fmanager.getItems().clear();

									fmanager.getItems().add(fileItem);
								}
							}
						}
					}

					/* 追加・更新されているファイル情報を保持する */
					if (fmanager.getItems().size() > 0)
					{
						/* SplitUpload対応 */
						String	jsonUploadParam = getParameter(ActionPage.PN_APPLICATION_PARAMS);
						SplitUploadParams uploadParam = null;
						if (jsonUploadParam != null)
						{
							// Parsed again after all parts are read. setParams then stamps it onto
							// every newly added item that has no params yet, and its attributes go
							// to the request for the action controller.
							uploadParam = (SplitUploadParams)LSJson.deserialize(jsonUploadParam);

							/* ここで呼び出し元から必要なパラメータはまとめてUploadFileManagerに格納しておく */
							fmanager.setParams(uploadParam);
							request.setAttribute(ActionController.RA_JAVA_APPLICATION_CALLBACK_PARAM, uploadParam.getAttributes());
						}

						if (uploadParam != null)
						{
							if (uploadParam.isSplit)
							{
								if (uploadParam.isFinal)
								{
									if (uploadParam.isWriteWait == false)
									{
										/* ITEMSの最終要素のインデックスを渡します。 */
										fmanager.mergeSplitFiles(fmanager.getItems().size() - 1);
									}
								}
								else
								{
									/* 分割アップロードで最終データじゃない場合 */
									/* 以降の処理を行わず即時に返すよう指示する */
									request.setAttribute(RA_IMMEDIATELY_RETURN, new Boolean(true));
								}
							}
						}

						// Stored again even when the manager came from the session, so the
						// attribute reflects this request's changes.
						session.setAttribute(UploadFileManager.class.getName(), fmanager);
					}
				}
				catch (ServletException e) {
					throw e;
				} catch (Exception e) {
					// Merge errors from mergeSplitFiles and parsing failures are wrapped, so the
					// constructor only ever throws ServletException.
					throw new ServletException(e);
				}
			}
		}

		public Map<String, String[]> getParameterMap() { return paramMap; }

		public String getParameter(String name)
		{
			// Returns only the first value, or null for an unknown name.
			return paramMap.containsKey(name) ? paramMap.get(name)[0] : null;
		}

		public String[] getParameterValues(String name)
		{
			return paramMap.get(name);
		}

		public Enumeration<String> getParameterNames()
		{
			return (new Vector<String>(paramMap.keySet())).elements();
		}
	}
}
