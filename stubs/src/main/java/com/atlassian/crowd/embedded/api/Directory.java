// Stand-in for the host's com.atlassian.crowd.embedded.api.Directory (Jira and its libraries are not rebuilt).
package com.atlassian.crowd.embedded.api;

public interface Directory {
    String getName();
}
