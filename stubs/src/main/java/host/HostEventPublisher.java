// The host's event publisher (part of the host stand-in: Jira is not rebuilt).
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

/**
 * Calls the {@link EventListener} methods of the registered listeners whose one parameter accepts the event,
 * in the order the listeners were registered.
 */
public class HostEventPublisher implements EventPublisher {

	private static final Log LOG = LogFactory.getLog(HostEventPublisher.class);

	private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

	@Override
	public void publish(Object event) {
		for (Object listener : listeners) {
			for (Method m : listenerMethods(listener)) {
				// A null event matches no parameter, so publishing null does nothing; the
				// library's publisher rejects a null event.
				if (m.getParameterTypes()[0].isInstance(event)) {
					try {
						m.invoke(Modifier.isStatic(m.getModifiers()) ? null : listener, event);
					} catch (InvocationTargetException e) {
						LOG.error("Listener " + listener.getClass().getName() + " failed on " + event, e.getCause());
					} catch (IllegalAccessException e) {
						LOG.error("Listener " + listener.getClass().getName() + " cannot be called", e);
					}
				}
			}
		}
	}

	@Override
	public void register(Object listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void unregister(Object listener) {
		listeners.remove(listener);
	}

	private static List<Method> listenerMethods(Object listener) {
		List<Method> methods = new ArrayList<Method>();
		for (Method m : listener.getClass().getMethods()) {
			if (m.isAnnotationPresent(EventListener.class) && m.getParameterTypes().length == 1) {
				methods.add(m);
			}
		}
		return methods;
	}
}
