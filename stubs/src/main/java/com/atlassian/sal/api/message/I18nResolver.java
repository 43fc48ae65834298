// Stand-in for the host's com.atlassian.sal.api.message.I18nResolver (Jira and its libraries are not rebuilt).
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
    String getText(String key);

    String getText(String key, Serializable... arguments);
}
