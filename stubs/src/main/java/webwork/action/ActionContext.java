// Stand-in for the host's webwork.action.ActionContext (Jira and its libraries are not rebuilt).
package webwork.action;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionContext {
    private static final ThreadLocal<Map<String, Object>> CONTEXT = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };

    /**
     * The request being served on this thread, as the host set it.
     */
    public static HttpServletRequest getRequest() {
        return (HttpServletRequest) CONTEXT.get().get("request");
    }

    public static HttpServletResponse getResponse() {
        return (HttpServletResponse) CONTEXT.get().get("response");
    }

    public static Map getSession() {
        return (Map) CONTEXT.get().get("session");
    }

    public static Map getSingleValueParameters() {
        return (Map) CONTEXT.get().get("singleValueParameters");
    }

    public static Locale getLocale() {
        return (Locale) CONTEXT.get().get("locale");
    }
}
