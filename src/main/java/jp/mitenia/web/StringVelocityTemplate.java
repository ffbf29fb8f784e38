/*
 * Renders Velocity templates held as strings. One static engine reads from Velocity's string
 * resource repository, and each instance stores its text there under its own id. getMergedString
 * merges that text with a context. An instance removes its entry when finalized and re-adds it on
 * demand from its own copy.
 */
package jp.mitenia.web;

import java.io.Serializable;
import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;

public class StringVelocityTemplate implements Serializable
{
	/**
	 * Shared by all instances. If init fails, the stack trace is printed and the class still
	 * loads.
	 */
	private static VelocityEngine eng = new VelocityEngine();
	static {
		eng.addProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
		eng.addProperty("resource.loader", "STRING");
		eng.addProperty("STRING.resource.loader.class", StringResourceLoader.class.getName());
		try{
			eng.init();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	// Read after init, which registers the repository; before it there is none.
	private static StringResourceRepository rep = StringResourceLoader.getRepository();
	private String id;
	// 複製や復元されたものが共有リポジトリに入れ直すための本文
	private String resource;

	public StringVelocityTemplate()
	{
		// Id is the identity hash plus the creation time in milliseconds, e.g. "1829164700:1000"
		// for hash 1829164700 at time 1000.
		id = hashCode() + ":" + System.currentTimeMillis();
	}

	public StringVelocityTemplate(String template)
	{
		this();
		setResource(template);
	}

	public void setResource(String template)
	{
		this.resource = template;
		rep.putStringResource(id, template);
	}

    public String getResource()
    {
    	return this.resource;
    }

	@Override
	protected void finalize()
	{
		rep.removeStringResource(id);
	}

    public String getMergedString(VelocityContext context) throws Exception
    {
		// A restored copy, or one whose twin was collected, puts its body back first.
		if (rep.getStringResource(id) == null) {
			rep.putStringResource(id, this.resource);
		}
		Template template = eng.getTemplate(id, "UTF-8");
		StringWriter sw = new StringWriter();
		template.merge(context, sw);
		sw.close();
		return sw.toString();
    }

}
