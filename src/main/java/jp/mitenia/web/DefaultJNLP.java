/*
 * Produces a Java Web Start descriptor for the current action page by merging a Velocity template
 * with its public fields. The constructor sets the response type and a default codebase, and fills
 * appParams with the page's URL, session, sequence, subsession and page IDs plus a callback method
 * name. The caller then sets mainClass, jars and the other fields and calls write, which renders
 * the descriptor and closes the response writer.
 */
package jp.mitenia.web;

import java.io.Serializable;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.file.common.Attributes;
import jp.mitenia.soja.LSJson;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class DefaultJNLP implements Serializable {

    public String mainClass;
    public String codebase = null;
    public String title = "Java Web Start Apllication";
    public String vendor = "Example Vendor Inc.";
    public String j2seVer = "1.6+";
    public String templateName = "common/default.jnlp";
    public String jnlpFileName = null;
    /**
     * toString gives one jar element per line; for example ["a.jar","b.jar"] gives two "<jar
     * href=...>" lines for the template.
     */
    public final ArrayList<String> jars = new ArrayList<String>() {

        @Override
        public String toString() {
            String result = "";
            for (String jar : jars) {
                result += "    <jar href=\""+jar+"\"/>\n";
            }
            return result;
        }
        
    };
    
    /**
     * Passed to the template as JSON in write.
     */
    public final Attributes appParams = new Attributes();
    private VelocityContext velocityContext;
    private HttpServletRequest request;
    private HttpServletResponse response;

    public DefaultJNLP(ActionPage actionPage) {
        velocityContext = new VelocityContext();
        this.request = actionPage.request;
        this.response = actionPage.response;
        // Set before write calls getWriter, so the writer uses UTF-8.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/x-java-jnlp-file");
        codebase = toDefaultCodeBase(request);
        
        appParams.webappUrl = toURL(request);
        appParams.jsessionId = actionPage.getJsessionID();
        appParams.sequence = actionPage.getSequenceValue(false);
        appParams.subsessionId = actionPage.subSession!=null ? actionPage.subSession.getID() : "";
        appParams.actionPageId = actionPage.getActionPageId();
        appParams.callbackMethod = "onJavaAppCallBack";

    }
    
    public void write() {
        try {

            // Sent only when a file name is set.
            if (jnlpFileName != null) {
                response.setHeader("Content-Disposition","filename="+jnlpFileName);
            }            
            
            // 必要設定
            velocityContext.put("codebase", codebase);
            velocityContext.put("title", title);
            velocityContext.put("vendor", vendor);
            velocityContext.put("j2seVer", j2seVer);
            velocityContext.put("jars", jars.toString());
            velocityContext.put("mainClass", mainClass);
            
            // アプリ引数はJSONにして渡す
            velocityContext.put("appParams", LSJson.serialize(appParams, true));

            
            // The Velocity engine comes from the controller stored in the request, so write works
            // only inside a request that a controller is handling.
            ActionController ac = (ActionController)request.getAttribute(ActionController.RA_CURRENT_CONTROLLER);
            VelocityEngine ve = ac.getVelocityEngine();
            Template template = ve.getTemplate(templateName);
            template.merge(velocityContext, response.getWriter());
        
        } catch (Exception x) {
            // The error is printed and rethrown. The finally block still flushes and closes the
            // writer, ignoring failures, so nothing more can be written to the response.
            x.printStackTrace(System.err);
            throw new RuntimeException(x);
        } finally {
            try {
                response.getWriter().flush();
                response.getWriter().close();
            } catch (Exception e) {
            }
        }
    }
    
    public static String toDefaultCodeBase(HttpServletRequest request) {
        String url = request.getScheme() + "://" + request.getServerName();
        if (request.getServerPort() != 80 && request.getServerPort()!= 443) {
            url += ":"+request.getServerPort();
        }
        url += "/jws";
        return url;
    }

    public static String toURL(HttpServletRequest request) {
        String url = request.getScheme() + "://" + request.getServerName();
        if (request.getServerPort() != 80 && request.getServerPort() != 443) {
            url += ":"+request.getServerPort();
        }
        url += request.getRequestURI();
        return url;
    }
    

}
