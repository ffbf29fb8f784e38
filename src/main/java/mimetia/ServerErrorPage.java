/*
 * Renders the ServerErrorPage.html template and holds no data or actions of its own.
 */
package mimetia;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.web.ActionPage;

/**
 * ServerErrorPage
 */
public class ServerErrorPage extends ActionPage {
	/**
	 * コンストラクタ。
	 */
	public ServerErrorPage(HttpServletRequest request, HttpServletResponse response) throws Exception{
		super(request, response);
		
		setTemplateName("ServerErrorPage.html");
	}
}
