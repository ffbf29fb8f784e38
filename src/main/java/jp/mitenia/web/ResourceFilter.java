/*
 * Serves files from the classpath for requests whose URI ends in a known file extension, and
 * passes every other request down the filter chain unchanged. init may replace the resource root
 * from an init parameter; doFilter looks up the MIME type, sets caching headers, maps the request
 * URI under the root and streams the resource bytes to the response. The Last-Modified value is
 * fixed once when the class loads and is shared by all instances.
 */
package jp.mitenia.web;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter class which controls the access to a resource file
 * such as an image.
 * 
 *
 */

public class ResourceFilter implements Filter {
	
	static {
		// Formatted once at class load in GMT, so every response sends the same Last-Modified
		// value for as long as the class stays loaded.
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", new Locale("JP",""));
		synchronized(fmt) {
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			startTime = fmt.format(new Date());
		}
	}
	
	public void destroy() {
		
	}

	
  public void doFilter(ServletRequest request,
      ServletResponse response,
      FilterChain chain) throws IOException,
      ServletException{
	  
  		HttpServletRequest req = (HttpServletRequest)request;
		
		// A null type means the extension is not in the table, so the content type and headers are
		// set only for recognised resources.
		String mimeType = getMimeType(req);
		if(mimeType==null) {
			chain.doFilter(request, response);
			return;
		}
		response.setContentType(mimeType);
		HttpServletResponse res = (HttpServletResponse)response;
		
		//===== ブラウザキャッシュ有効化
		res.setHeader("Cache-Control", "max-age=10");
		// This is the class-load time, not the resource file's own modification time.
		res.setHeader("Last-Modified", startTime);  // 起動日時
		
	  String path = req.getRequestURI();
	  
	  // URLが'/'から始まってなければ付加
	  path = root + (path.startsWith("/") ? path : "/" + req.getRequestURI());
	  
	  InputStream in = getClass().getClassLoader().getResourceAsStream(path);
	  // A recognised extension with no matching resource fails the request instead of passing it
	  // on.
	  if(in==null) throw new ServletException(
				new StringBuilder("Resource not found [").append(path).append("]").toString());
	
	  ServletOutputStream out = response.getOutputStream();
	  try {
		  byte[] buffer = new byte[BUFF_SIZE];
		  int length = 0;
		  
		  // read returns -1 only at end of stream, so the loop copies every chunk, including any
		  // zero-length read.
		  while((length=in.read(buffer))>=0) {
			  out.write(buffer,0,length);
		  }
	  } finally {
		  // Closing in finally releases both streams even when a write fails.
		  in.close();
		  out.flush();
		  out.close();
	  }
  }
  
  /**
   * Initialize this object.
   *<br/>
   * The following parameters are used.<br/>
   * <ul>
   * <li/><code>jp.mitenia.web.ResourceFilter.resRoot</code>&nbsp;リソースが配置されたルートディレクトリ（既定値はwebres)
   * </ul>
   * 
   * 
   * @param config specifies a filter configure object
   * 
   * @exception ServletException a process to be skipped
   */
  public void init(FilterConfig config) throws ServletException {
	  String pname = getClass().getName() + ".resRoot";
	  if(config.getInitParameter(pname)!=null) {
		  root = config.getInitParameter(pname);
		  // The leading slash is stripped so the root works as a class-loader path.
		  root = root.startsWith("/") ? root.substring(1) : root;
	  }
  }
  
  
  /**
   * リクエスト情報からMIMEタイプを取得する
   * 
   * @param request リクエスト情報
   * @return MIMEタイプ
   */
  public static String getMimeType(HttpServletRequest request) {
    String file = request.getRequestURI();
		// Drops the leading slash. The suffix is the text after the last dot, lowercased, so
		// "A.PNG" matches "png"; a URI with no dot gives an empty suffix and a null type.
		file= file.substring(1);
		int index = file.lastIndexOf('.');
		String suffix;
		if(index >= 0) {
			suffix = file.substring(index + 1);
		} else
			suffix = "";
		suffix = suffix.toLowerCase();
				
		String mimeType;
		if("ico".equals(suffix)) {
			mimeType = "image/x-icon";
			
		} else if("gif".equals(suffix)) {
			mimeType = "image/gif";
			
		} else if("jpg".equals(suffix)) {
			mimeType = "image/jpeg";

		} else if("jpe".equals(suffix)) {
			mimeType = "image/jpeg";

		} else if("jpeg".equals(suffix)) {
			mimeType = "image/jpeg";

		} else if("png".equals(suffix)) {
			mimeType = "image/png";

		} else if("bmp".equals(suffix)) {
			mimeType = "image/bmp";
			
		} else if("pdf".equals(suffix)) {
			mimeType = "application/pdf";
			
		} else if("doc".equals(suffix)) {
			mimeType = "application/msword";

		} else if("xls".equals(suffix)) {
			mimeType = "application/vnd.ms-excel";

		} else if("ppt".equals(suffix)) {
			mimeType = "application/vnd.ms-powerpoint";

		}  else if("css".equals(suffix)) {
			mimeType = "text/css";
			
		} else if("js".equals(suffix))  {
			mimeType = "text/javascript";

		} else if("html".equals(suffix) || "htm".equals(suffix))  {
			mimeType = "text/html";

		} else {
			mimeType = null;
		}
		return mimeType;
  } 
  
  private static int BUFF_SIZE = 4 * 1024;
  private static String startTime;
  /**
   * Used when the init parameter is absent.
   */
  private String root = "webres";
	
}
