/*
 * Action page with no logic of its own; the no-arg constructor selects template "../index.html",
 * and the request constructor only calls ActionPage.
 */
package jp.mitenia.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultPage extends ActionPage {

    public DefaultPage() {
        setTemplateName("../index.html");
    }
    
    public DefaultPage(HttpServletRequest request,
            HttpServletResponse response) {
        super(request, response);
    }

}
