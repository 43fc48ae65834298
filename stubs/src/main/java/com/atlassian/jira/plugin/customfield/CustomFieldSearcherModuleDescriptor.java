// Stand-in for the host's com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor (Jira and its libraries are not rebuilt).
package com.atlassian.jira.plugin.customfield;

public interface CustomFieldSearcherModuleDescriptor {
    String getName();
}
