// Stand-in for the host's com.atlassian.jira.issue.customfields.option.Option (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Option {
    String getValue();

    List<Option> getChildOptions();
}
