// The host's lookup of classes named by the plugins' data (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds a class by its name, as Jira does for the services, listeners and workflow functions its data names:
 * the loader of the plugin loaded last is asked first (it also defines the classes of the plugins loaded before
 * it), then the earlier plugins' loaders, then the host's. The host's class path may hold the plugins' code too,
 * but their classes are the ones the plugins' loaders define.
 */
public class PluginClasses {

	private final List<ClassLoader> loaders = new CopyOnWriteArrayList<ClassLoader>();

	public PluginClasses() {
		loaders.add(PluginClasses.class.getClassLoader());
	}

	/** A plugin was loaded: its classes can be named from now on. */
	public void add(ClassLoader loader) {
		loaders.add(0, loader);
	}

	/** @return the class of that name, or null when no loader has it */
	public Class<?> find(String name) {
		for (ClassLoader loader : loaders) {
			try {
				return loader.loadClass(name);
			} catch (ClassNotFoundException e) {
				// the next loader
			}
		}
		return null;
	}
}
