// The host's Velocity template renderer (part of the host stand-in: Jira is not rebuilt).
package host;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import com.atlassian.templaterenderer.TemplateRenderer;

/**
 * Renders the Velocity templates of one plugin, found on that plugin's class path.
 */
public class VelocityRenderer implements TemplateRenderer {

	private final ClassLoader loader;
	private final VelocityEngine engine = new VelocityEngine();

	public VelocityRenderer(ClassLoader loader) {
		this.loader = loader;
		engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
		engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
		engine.init();
	}

	@Override
	public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
		Thread t = Thread.currentThread();
		ClassLoader previous = t.getContextClassLoader();
		t.setContextClassLoader(loader);
		try {
			String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
			engine.getTemplate(name, "UTF-8").merge(new VelocityContext(context), writer);
		} finally {
			t.setContextClassLoader(previous);
		}
	}

	public String render(String templateName, Map<String, Object> context) throws IOException {
		StringWriter w = new StringWriter();
		render(templateName, context, w);
		return w.toString();
	}
}
