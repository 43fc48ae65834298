// Stand-in for the host's com.atlassian.jira.util.JiraUtils (Jira and its libraries are not rebuilt).
package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import java.lang.reflect.Constructor;

public class JiraUtils {
    /**
     * A new instance of the class, built with the host's components for its constructor's parameters.
     */
    public static Object loadComponent(Class<?> componentClass) {
        Constructor<?> constructor = componentClass.getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = ComponentAccessor.getComponent(types[i]);
        }
        try {
            return constructor.newInstance(args);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + componentClass.getName(), e);
        }
    }
}
