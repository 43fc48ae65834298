// Stand-in for the host's webwork.action.ActionContext (Jira and its libraries are not rebuilt).
package webwork.action;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Keeps the request and response per thread, set by setContext; getSession,
 * getSingleValueParameters and getLocale read from that request, falling back to a new empty map
 * or the default locale when none is set. getSession creates the HTTP session if needed, and its
 * map turns keys into strings.
 */
public class ActionContext {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<HttpServletResponse>();

    /**
     * The host sets the request being served on this thread, and clears it with nulls.
     */
    public static void setContext(HttpServletRequest request, HttpServletResponse response) {
        REQUEST.set(request);
        RESPONSE.set(response);
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }

    /**
     * The attributes of the request's HTTP session, as a map that writes through to the session.
     */
    public static Map getSession() {
        if (getRequest() == null) {
            return new HashMap<Object, Object>();
        }
        final HttpSession session = getRequest().getSession(true);
        return new AbstractMap<Object, Object>() {
            @Override
            public Object get(Object key) {
                return session.getAttribute(String.valueOf(key));
            }

            @Override
            public Object put(Object key, Object value) {
                Object old = get(key);
                session.setAttribute(String.valueOf(key), value);
                return old;
            }

            @Override
            public Object remove(Object key) {
                Object old = get(key);
                session.removeAttribute(String.valueOf(key));
                return old;
            }

            @Override
            public Set<Map.Entry<Object, Object>> entrySet() {
                Set<Map.Entry<Object, Object>> entries = new HashSet<Map.Entry<Object, Object>>();
                for (String name : Collections.list(session.getAttributeNames())) {
                    entries.add(new SimpleEntry<Object, Object>(name, session.getAttribute(name)));
                }
                return entries;
            }
        };
    }

    /**
     * The request's parameters, each with its first value.
     */
    public static Map getSingleValueParameters() {
        Map<String, String> params = new HashMap<String, String>();
        if (getRequest() != null) {
            for (Map.Entry<String, String[]> e : getRequest().getParameterMap().entrySet()) {
                params.put(e.getKey(), e.getValue().length > 0 ? e.getValue()[0] : null);
            }
        }
        return params;
    }

    public static Locale getLocale() {
        return getRequest() != null ? getRequest().getLocale() : Locale.getDefault();
    }
}
