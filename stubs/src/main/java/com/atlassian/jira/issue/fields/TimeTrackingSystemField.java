// Stand-in for the host's com.atlassian.jira.issue.fields.TimeTrackingSystemField (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields;

public class TimeTrackingSystemField {
    public interface TimeTrackingValue {
        Long getOriginalEstimate();

        Long getEstimate();
    }
}
