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

    /**
     * Labels are equal by their text.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Label && label.equals(((Label) o).label);
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }
}
