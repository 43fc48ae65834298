// Stand-in for the host's com.atlassian.jira.issue.label.Label (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.label;

public class Label {
    private final String label;

    public Label(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
