// Stand-in for the host's com.atlassian.jira.user.UserPropertyManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {
    PropertySet getPropertySet(ApplicationUser user);
}
