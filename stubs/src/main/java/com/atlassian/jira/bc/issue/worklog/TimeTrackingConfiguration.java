// Stand-in for the host's com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration (Jira and its libraries are not rebuilt).
package com.atlassian.jira.bc.issue.worklog;

import java.math.BigDecimal;

public interface TimeTrackingConfiguration {
    BigDecimal getDaysPerWeek();

    BigDecimal getHoursPerDay();
}
