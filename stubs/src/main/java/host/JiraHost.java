// The host's main class (part of the host stand-in: Jira is not rebuilt).
package host;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.DispatcherType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;

import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

/**
 * Starts the stand-in Jira: reads its settings, creates its in-memory state and default data, loads every
 * plugin found on the class path from its atlassian-plugin.xml as Jira does, and serves the plugins' REST
 * resources, servlets and webwork actions on 127.0.0.1 behind HTTP Basic sign-in, their SOAP services, their
 * web-resource files, the administration page listing their admin links, and their workflow modules' views.
 *
 * <p>Settings come from the properties file given as first argument (or -Dhost.settings), then from system
 * properties of the same names: host.port (2990; 0 picks a free port), host.context (/jira), jira.home,
 * admin.user and admin.password, smtp.host, smtp.port, smtp.user, smtp.password, smtp.from, and data sources
 * as ds.&lt;name&gt;.url, ds.&lt;name&gt;.user, ds.&lt;name&gt;.password, and workflows (osworkflow XML files, comma-separated,
 * each loaded as the workflow of its file's name without the extension).
 */
public class JiraHost {

	private static final Log LOG = LogFactory.getLog(JiraHost.class);

	private final Properties settings;
	private final HostEventPublisher events = new HostEventPublisher();
	private final List<HostPlugin> plugins = new ArrayList<HostPlugin>();
	private final GenericApplicationContext hostContext = new GenericApplicationContext();
	private InMemoryJira jira;
	private Server server;

	private JiraHost(Properties settings) {
		this.settings = settings;
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		String file = args.length > 0 ? args[0] : System.getProperty("host.settings");
		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
		}
		final JiraHost host = start(settings);
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		System.out.println("Jira stand-in serving " + host.getBaseUrl());
		host.server.join();
	}

	/** Starts a host; system properties override the given settings. */
	public static JiraHost start(Properties given) throws Exception {
		Properties settings = new Properties();
		settings.putAll(given);
		for (String name : System.getProperties().stringPropertyNames()) {
			settings.setProperty(name, System.getProperty(name));
		}
		JiraHost host = new JiraHost(settings);
		host.boot();
		return host;
	}

	public String getSetting(String name, String defaultValue) {
		return settings.getProperty(name, defaultValue);
	}

	public java.util.Set<String> getSettingNames() {
		return settings.stringPropertyNames();
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** e.g. http://127.0.0.1:2990/jira */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + getSetting("host.context", "/jira");
	}

	public InMemoryJira getJira() {
		return jira;
	}

	public HostPlugin getPlugin(String key) {
		for (HostPlugin p : plugins) {
			if (p.getKey().equals(key)) {
				return p;
			}
		}
		return null;
	}

	private void boot() throws Exception {
		jira = new InMemoryJira(this, events);
		for (Map.Entry<String, Object> c : jira.getComponents().entrySet()) {
			hostContext.getBeanFactory().registerSingleton(c.getKey(), c.getValue());
		}
		hostContext.getBeanFactory().registerSingleton("pluginAccessor", new HostPluginAccessor(plugins));
		hostContext.refresh();
		loadPlugins();
		startServer();
		jira.started(getBaseUrl());
	}

	private void loadPlugins() throws Exception {
		List<PluginDescriptor> pending = new ArrayList<PluginDescriptor>();
		Enumeration<URL> urls = JiraHost.class.getClassLoader().getResources(PluginDescriptor.FILE);
		for (URL url : Collections.list(urls)) {
			pending.add(new PluginDescriptor(url));
		}
		while (!pending.isEmpty()) {
			PluginDescriptor next = null;
			for (PluginDescriptor d : pending) {
				if (importsAvailable(d)) {
					next = d;
					break;
				}
			}
			if (next == null) {
				throw new IllegalStateException("No plugin left whose component-imports can be met: " + pending.get(0).getKey());
			}
			pending.remove(next);
			List<PluginClassLoader> imports = new ArrayList<PluginClassLoader>();
			for (HostPlugin p : plugins) {
				imports.add((PluginClassLoader) p.getClassLoader());
			}
			HostPlugin plugin = new HostPlugin(next, JiraHost.class.getClassLoader(), imports, hostContext);
			LOG.info("Enabling plugin " + plugin.getKey());
			plugin.enable();
			plugins.add(plugin);
			jira.pluginLoaded(plugin);
			plugin.exportTo(hostContext);
			events.publish(new PluginEnabledEvent(plugin));
		}
		for (HostPlugin p : plugins) {
			for (LifecycleAware l : p.getContext().getBeansOfType(LifecycleAware.class, false, false).values()) {
				l.onStart();
			}
		}
		for (HostPlugin p : plugins) {
			runUpgradeTasks(p);
		}
	}

	private boolean importsAvailable(PluginDescriptor d) {
		for (Element imp : d.getModules("component-import")) {
			String type = imp.getAttribute("interface");
			if (type.isEmpty()) {
				type = PluginDescriptor.texts(imp, "interface").get(0);
			}
			try {
				Class<?> c = Class.forName(type, false, JiraHost.class.getClassLoader());
				if (hostContext.getBeanNamesForType(c).length > 0) {
					continue;
				}
			} catch (ClassNotFoundException e) {
				// not a host type
			}
			// a type of another plugin (whose classes may be on the host's class path too): met once that
			// plugin has exported it
			boolean found = false;
			for (HostPlugin p : plugins) {
				for (Object bean : p.getContext().getBeansOfType(Object.class, false, false).values()) {
					found |= implementsType(bean.getClass(), type);
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private static boolean implementsType(Class<?> c, String type) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			if (k.getName().equals(type)) {
				return true;
			}
			for (Class<?> i : k.getInterfaces()) {
				if (implementsType(i, type)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the plugin's upgrade tasks whose build number is above the one last stored for it, in order. */
	private void runUpgradeTasks(HostPlugin p) {
		List<PluginUpgradeTask> tasks = new ArrayList<PluginUpgradeTask>(p.getContext().getBeansOfType(PluginUpgradeTask.class, false, false).values());
		tasks.sort((a, b) -> Integer.compare(a.getBuildNumber(), b.getBuildNumber()));
		for (PluginUpgradeTask task : tasks) {
			int done = jira.getUpgradeBuild(p.getKey());
			if (task.getBuildNumber() > done) {
				try {
					task.doUpgrade();
					jira.setUpgradeBuild(p.getKey(), task.getBuildNumber());
				} catch (Exception e) {
					LOG.error("Upgrade task " + task.getShortDescription() + " of " + p.getKey() + " failed", e);
					return;
				}
			}
		}
	}

	private void startServer() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(Integer.parseInt(getSetting("host.port", "2990")));
		server.addConnector(connector);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setContextPath(getSetting("host.context", "/jira"));
		handler.addFilter(new FilterHolder(new SignInFilter(jira)), "/*", EnumSet.of(DispatcherType.REQUEST));
		for (HostPlugin p : plugins) {
			for (Element rest : p.getDescriptor().getModules("rest")) {
				ServletHolder holder = new ServletHolder(RestModule.servlet(p, rest));
				String path = "/rest" + rest.getAttribute("path");
				handler.addServlet(holder, path + "/latest/*");
				handler.addServlet(holder, path + "/" + rest.getAttribute("version") + "/*");
			}
			for (Element servlet : p.getDescriptor().getModules("servlet")) {
				ServletHolder holder = new ServletHolder((javax.servlet.Servlet) p.autowire(servlet.getAttribute("class")));
				for (String pattern : PluginDescriptor.texts(servlet, "url-pattern")) {
					handler.addServlet(holder, "/plugins/servlet" + pattern);
				}
			}
		}
		handler.addServlet(new ServletHolder(new WebworkServlet(plugins)), "/secure/*");
		handler.addServlet(new ServletHolder(SoapModule.servlet(com.atlassian.jira.component.ComponentAccessor.getComponent(
				com.atlassian.jira.rpc.auth.TokenManager.class), plugins)), SoapModule.PATH);
		handler.addServlet(new ServletHolder(new AdminLinksServlet(plugins)), AdminLinksServlet.PATH);
		handler.addServlet(new ServletHolder(new WorkflowModuleServlet(plugins)), WorkflowModuleServlet.PATH);
		handler.addServlet(new ServletHolder(new WebResourceServlet(plugins)), "/download/resources/*");
		server.setHandler(handler);
		server.start();
	}

	/** Stops serving, then disables the plugins in the reverse order of their loading. */
	public void stop() {
		try {
			if (server != null) {
				server.stop();
			}
		} catch (Exception e) {
			LOG.error("Cannot stop the server", e);
		}
		for (int i = plugins.size() - 1; i >= 0; i--) {
			plugins.get(i).disable();
		}
		plugins.clear();
		jira.stop();
	}
}
