// Stand-in for the host's com.atlassian.configurable.ObjectDescriptor (Jira and its libraries are not rebuilt).
package com.atlassian.configurable;

import java.util.Map;

@SuppressWarnings("rawtypes")
public interface ObjectDescriptor {
    String getDescription(Map properties, Map propertyValues);

    Map validateProperties(Map values);
}
