// Stand-in for the host's com.atlassian.jira.ComponentManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira;

import com.atlassian.jira.component.ComponentAccessor;
import java.util.Collections;
import java.util.List;

public class ComponentManager {
    /**
     * The components of this type: the one registered with ComponentAccessor, if any.
     */
    public static <T> List<T> getComponentsOfType(Class<T> clazz) {
        T component = ComponentAccessor.getComponent(clazz);
        return component != null ? Collections.singletonList(component) : Collections.<T>emptyList();
    }
}
