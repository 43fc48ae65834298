// Stand-in for the host's com.atlassian.jira.util.MessageSet (Jira and its libraries are not rebuilt).
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {
    boolean hasAnyErrors();

    Set<String> getErrorMessages();
}
