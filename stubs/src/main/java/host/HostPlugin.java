// A plugin as the host loaded it (part of the host stand-in: Jira is not rebuilt).
package host;

import java.io.InputStream;
import java.util.List;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;

/**
 * The plugin's descriptor, its own class loader, its bundle activator and the Spring context holding its
 * components, as Jira's plugin system gives them.
 */
public class HostPlugin implements Plugin {

	private static final Log LOG = LogFactory.getLog(HostPlugin.class);

	private final PluginDescriptor descriptor;
	private final PluginClassLoader loader;
	private final GenericApplicationContext context;
	private final VelocityRenderer renderer;
	private BundleActivator activator;

	HostPlugin(PluginDescriptor descriptor, ClassLoader host, List<PluginClassLoader> imports, GenericApplicationContext hostContext) {
		this.descriptor = descriptor;
		this.loader = new PluginClassLoader(descriptor.getRoot(), host, imports);
		this.renderer = new VelocityRenderer(loader);
		this.context = new GenericApplicationContext(hostContext);
		context.setClassLoader(loader);
	}

	@Override
	public String getKey() {
		return descriptor.getKey();
	}

	public String getName() {
		return descriptor.getName();
	}

	/** The version of the descriptor's plugin-info. */
	@Override
	public PluginInformation getPluginInformation() {
		for (Element info : descriptor.getModules("plugin-info")) {
			return new PluginInformation(PluginDescriptor.texts(info, "version").get(0));
		}
		return new PluginInformation(null);
	}

	public PluginDescriptor getDescriptor() {
		return descriptor;
	}

	public ClassLoader getClassLoader() {
		return loader;
	}

	public VelocityRenderer getRenderer() {
		return renderer;
	}

	public GenericApplicationContext getContext() {
		return context;
	}

	/** Creates an instance of one of the plugin's classes, its constructor given the components it asks for. */
	public Object autowire(String className) throws ClassNotFoundException {
		return autowire(loader.loadClass(className));
	}

	public <T> T autowire(Class<T> clazz) {
		return clazz.cast(context.getBeanFactory().createBean(clazz, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
	}

	/** Runs the manifest's Bundle-Activator, then creates the components of the descriptor. */
	void enable() throws Exception {
		Thread t = Thread.currentThread();
		ClassLoader previous = t.getContextClassLoader();
		t.setContextClassLoader(loader);
		try {
			String activatorClass = readActivator();
			if (activatorClass != null) {
				activator = (BundleActivator) loader.loadClass(activatorClass).newInstance();
				activator.start(HostBundleContext.create());
			}
			context.getBeanFactory().registerSingleton("templateRenderer", renderer);
			for (Element c : descriptor.getModules("component")) {
				GenericBeanDefinition bean = new GenericBeanDefinition();
				bean.setBeanClass(loader.loadClass(c.getAttribute("class")));
				bean.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
				context.registerBeanDefinition(c.getAttribute("key"), bean);
			}
			context.refresh();
		} finally {
			t.setContextClassLoader(previous);
		}
	}

	/** The components the descriptor marks public, offered to the plugins loaded after this one. */
	void exportTo(GenericApplicationContext hostContext) {
		for (Element c : descriptor.getModules("component")) {
			if ("true".equals(c.getAttribute("public"))) {
				hostContext.getBeanFactory().registerSingleton(c.getAttribute("key"), context.getBean(c.getAttribute("key")));
			}
		}
	}

	void disable() {
		try {
			context.close();
			if (activator != null) {
				activator.stop(HostBundleContext.create());
			}
		} catch (Exception e) {
			LOG.error("Cannot stop plugin " + getKey(), e);
		}
	}

	private String readActivator() throws Exception {
		java.net.URL url = loader.findResource("META-INF/MANIFEST.MF");
		if (url == null) {
			return null;
		}
		try (InputStream in = url.openStream()) {
			return new Manifest(in).getMainAttributes().getValue("Bundle-Activator");
		}
	}

	/** A bundle context that answers no call: the activators of these plugins use none. */
	static final class HostBundleContext {
		static BundleContext create() {
			return (BundleContext) java.lang.reflect.Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
					new Class<?>[] { BundleContext.class }, (proxy, method, args) -> {
						throw new UnsupportedOperationException("BundleContext." + method.getName());
					});
		}
	}
}
