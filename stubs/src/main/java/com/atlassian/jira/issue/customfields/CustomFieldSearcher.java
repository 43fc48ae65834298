// Stand-in for the host's com.atlassian.jira.issue.customfields.CustomFieldSearcher (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

public interface CustomFieldSearcher {
    CustomFieldSearcherModuleDescriptor getDescriptor();
}
