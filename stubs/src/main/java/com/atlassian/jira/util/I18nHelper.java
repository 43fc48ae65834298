// Stand-in for the host's com.atlassian.jira.util.I18nHelper (Jira and its libraries are not rebuilt).
package com.atlassian.jira.util;

public interface I18nHelper {
    String getText(String key);

    String getText(String key, String value1);
}
