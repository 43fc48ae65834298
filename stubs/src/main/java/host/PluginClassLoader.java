// The host's plugin class loader (part of the host stand-in: Jira is not rebuilt).
package host;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Each plugin gets its own class loader, as in Jira's OSGi container: classes and resources found in the
 * plugin's own code root are defined here first, then those of the plugins it imports from, then the host's.
 */
public class PluginClassLoader extends URLClassLoader {

	static {
		registerAsParallelCapable();
	}

	private final List<PluginClassLoader> imports;

	public PluginClassLoader(URL root, ClassLoader host, List<PluginClassLoader> imports) {
		super(new URL[] { root }, host);
		this.imports = imports;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findOwnClass(name);
			if (c == null) {
				for (PluginClassLoader imported : imports) {
					c = imported.findOwnClass(name);
					if (c != null) {
						break;
					}
				}
			}
			if (c == null) {
				c = getParent().loadClass(name);
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	Class<?> findOwnClass(String name) {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null && findResource(name.replace('.', '/') + ".class") != null) {
				try {
					c = findClass(name);
				} catch (ClassNotFoundException e) {
					return null;
				}
			}
			return c;
		}
	}

	@Override
	public URL getResource(String name) {
		URL url = findResource(name);
		if (url == null) {
			for (PluginClassLoader imported : imports) {
				url = imported.findResource(name);
				if (url != null) {
					return url;
				}
			}
			url = getParent().getResource(name);
		}
		return url;
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		List<URL> urls = new ArrayList<URL>(Collections.list(findResources(name)));
		urls.addAll(Collections.list(getParent().getResources(name)));
		return Collections.enumeration(urls);
	}
}
