// Stand-in for the host's com.atlassian.configurable.ObjectConfigurationException (Jira and its libraries are not rebuilt).
package com.atlassian.configurable;

public class ObjectConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;
}
