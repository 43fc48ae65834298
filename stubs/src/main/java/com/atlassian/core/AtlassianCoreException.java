// Stand-in for the host's com.atlassian.core.AtlassianCoreException (Jira and its libraries are not rebuilt).
package com.atlassian.core;

public class AtlassianCoreException extends Exception {
    public AtlassianCoreException(String message) {
        super(message);
    }
}
