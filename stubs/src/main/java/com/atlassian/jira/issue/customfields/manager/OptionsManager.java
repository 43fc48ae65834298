// Stand-in for the host's com.atlassian.jira.issue.customfields.manager.OptionsManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import java.util.List;

public interface OptionsManager {
    List<Option> getOptions(FieldConfig fieldConfig);
}
