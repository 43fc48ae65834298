// Stand-in for the host's com.atlassian.jira.web.bean.WorkflowDescriptorInfo (Jira and its libraries are not rebuilt).
package com.atlassian.jira.web.bean;

public class WorkflowDescriptorInfo {
    private final String description;

    public WorkflowDescriptorInfo(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
