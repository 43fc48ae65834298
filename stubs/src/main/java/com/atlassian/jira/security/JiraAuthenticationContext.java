// Stand-in for the host's com.atlassian.jira.security.JiraAuthenticationContext (Jira and its libraries are not rebuilt).
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import java.util.Locale;

public interface JiraAuthenticationContext {
    ApplicationUser getUser();

    void setLoggedInUser(ApplicationUser user);

    Locale getLocale();

    I18nHelper getI18nHelper();
}
