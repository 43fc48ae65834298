// Stand-in for the host's com.atlassian.jira.util.BuildUtilsInfoImpl (Jira and its libraries are not rebuilt).
package com.atlassian.jira.util;

public class BuildUtilsInfoImpl {
    public String getVersion() {
        return "6.4";
    }
}
