// The host's REST layer for a plugin's <rest> module (part of the host stand-in: Jira is not rebuilt).
package host;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.w3c.dom.Element;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;

/**
 * Serves the resource classes of a rest module's packages with Jersey 1, creating them through the plugin's
 * components and refusing anonymous calls to resources not marked AnonymousAllowed, as Jira's REST layer does.
 */
public class RestModule {

	private RestModule() {
	}

	public static ServletContainer servlet(final HostPlugin plugin, Element rest) throws Exception {
		Set<Class<?>> classes = new HashSet<Class<?>>();
		for (String pkg : PluginDescriptor.texts(rest, "package")) {
			for (String name : classNames(plugin.getDescriptor().getRoot(), pkg)) {
				Class<?> c = plugin.getClassLoader().loadClass(name);
				if (c.isAnnotationPresent(Path.class) || c.isAnnotationPresent(Provider.class)) {
					classes.add(c);
				}
			}
		}
		final DefaultResourceConfig config = new DefaultResourceConfig(classes);
		config.getSingletons().add(new JacksonJaxbJsonProvider());
		config.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES, Collections.singletonList(new SignInFilterFactory()));
		final IoCComponentProviderFactory ioc = new IoCComponentProviderFactory() {
			@Override
			public IoCComponentProvider getComponentProvider(Class<?> c) {
				return getComponentProvider(null, c);
			}

			@Override
			public IoCComponentProvider getComponentProvider(ComponentContext cc, final Class<?> c) {
				if (c.getClassLoader() != plugin.getClassLoader()) {
					return null;
				}
				return new IoCInstantiatedComponentProvider() {
					@Override
					public Object getInstance() {
						return plugin.autowire(c);
					}

					@Override
					public Object getInjectableInstance(Object o) {
						return o;
					}
				};
			}
		};
		return new ServletContainer(config) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void initiate(ResourceConfig rc, WebApplication wa) {
				wa.initiate(rc, ioc);
			}
		};
	}

	private static List<String> classNames(URL root, String pkg) throws Exception {
		List<String> names = new ArrayList<String>();
		String dir = pkg.replace('.', '/') + "/";
		if ("file".equals(root.getProtocol())) {
			File[] files = new File(new File(root.toURI()), dir).listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.getName().endsWith(".class")) {
						names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
					}
				}
			}
		} else {
			JarURLConnection connection = (JarURLConnection) root.openConnection();
			connection.setUseCaches(false);
			try (JarFile jar = connection.getJarFile()) {
				for (JarEntry e : Collections.list(jar.entries())) {
					String n = e.getName();
					// Only classes lying directly in each listed package are picked up, in a jar
					// as in a folder, so resources in nested packages are left out; Atlassian's
					// REST module also scans the packages below the ones it lists.
					if (n.startsWith(dir) && n.endsWith(".class") && n.indexOf('/', dir.length()) < 0) {
						names.add(n.substring(0, n.length() - 6).replace('/', '.'));
					}
				}
			}
		}
		return names;
	}

	/** Anonymous requests reach only the resources marked AnonymousAllowed. */
	static class SignInFilterFactory implements ResourceFilterFactory {
		@Override
		public List<ResourceFilter> create(AbstractMethod am) {
			if (anonymousAllowed(am.getAnnotations()) || anonymousAllowed(am.getResource().getAnnotations())) {
				return null;
			}
			return Collections.<ResourceFilter>singletonList(new ResourceFilter() {
				@Override
				public ContainerRequestFilter getRequestFilter() {
					return new ContainerRequestFilter() {
						@Override
						public ContainerRequest filter(ContainerRequest request) {
							if (SignInFilter.currentUser() == null) {
								throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
										.header("WWW-Authenticate", "Basic realm=\"jira\"").build());
							}
							return request;
						}
					};
				}

				@Override
				public ContainerResponseFilter getResponseFilter() {
					return null;
				}
			});
		}

		private static boolean anonymousAllowed(Annotation[] annotations) {
			for (Annotation a : annotations) {
				// The annotation is matched by its simple name alone, so an annotation type named
				// AnonymousAllowed from any package opens the resource to anonymous calls;
				// Atlassian's REST layer looks for its own AnonymousAllowed type.
				if (a.annotationType().getSimpleName().equals("AnonymousAllowed")) {
					return true;
				}
			}
			return false;
		}
	}
}
