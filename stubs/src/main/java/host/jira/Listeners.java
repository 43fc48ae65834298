// The host's listener manager (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.JiraListener;
import com.atlassian.jira.event.ListenerManager;

/**
 * Jira's legacy listeners: each is configured by its name and the class name of its listener. The listener is
 * created from its class name, found as {@link PluginClasses} finds it, initialised with its parameters and registered with the event publisher, which calls its
 * {@code @EventListener} methods. A refresh creates the configured listeners anew, as Jira reloads them from
 * its store.
 */
public class Listeners implements ListenerManager {

	private static final Log LOG = LogFactory.getLog(Listeners.class);

	private final EventPublisher publisher;
	private final PluginClasses classes;
	/** The configured listeners: name to class name. */
	private final Map<String, String> configs = new LinkedHashMap<String, String>();
	/** The created listeners by name, registered with the publisher. */
	private final Map<String, JiraListener> listeners = new LinkedHashMap<String, JiraListener>();

	public Listeners(EventPublisher publisher, PluginClasses classes) {
		this.publisher = publisher;
		this.classes = classes;
	}

	@Override
	public synchronized Map<String, JiraListener> getListeners() {
		return Collections.unmodifiableMap(new LinkedHashMap<String, JiraListener>(listeners));
	}

	/** Configures the listener under the name and creates it; null if it cannot be created. */
	@Override
	public synchronized JiraListener createListener(String name, Class<? extends JiraListener> clazz) {
		configs.put(name, clazz.getName());
		stop(name);
		return start(name);
	}

	/** Removes every listener of the class. */
	@Override
	public synchronized void deleteListener(Class<? extends JiraListener> clazz) {
		for (Iterator<Map.Entry<String, String>> i = configs.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, String> c = i.next();
			if (c.getValue().equals(clazz.getName())) {
				stop(c.getKey());
				i.remove();
			}
		}
	}

	@Override
	public synchronized void refresh() {
		for (String name : configs.keySet()) {
			stop(name);
			start(name);
		}
	}

	private void stop(String name) {
		JiraListener old = listeners.remove(name);
		if (old != null) {
			publisher.unregister(old);
		}
	}

	private JiraListener start(String name) {
		String className = configs.get(name);
		Class<?> type = classes.find(className);
		if (type == null) {
			LOG.error("Could not create listener " + name + ": no class " + className);
			return null;
		}
		try {
			JiraListener listener = (JiraListener) type.getDeclaredConstructor().newInstance();
			listener.init(new HashMap<String, String>());
			listeners.put(name, listener);
			publisher.register(listener);
			return listener;
		} catch (Exception e) {
			LOG.error("Could not create listener " + name + " (" + className + ")", e);
			return null;
		}
	}
}
