// Stand-in for the host's com.atlassian.configurable.ObjectConfiguration (Jira and its libraries are not rebuilt).
package com.atlassian.configurable;

public interface ObjectConfiguration {
}
