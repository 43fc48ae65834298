// Stand-in for the host's com.atlassian.scheduler.config.Schedule (Jira and its libraries are not rebuilt).
package com.atlassian.scheduler.config;

import java.util.Date;

/**
 * Keeps every kind in flat nullable fields; the library's Schedule gives a type and per-kind info
 * object.
 */
public final class Schedule {
    private final Date firstRunTime;
    private final Long intervalInMillis;
    private final String cronExpression;

    private Schedule(Date firstRunTime, Long intervalInMillis, String cronExpression) {
        this.firstRunTime = firstRunTime;
        this.intervalInMillis = intervalInMillis;
        this.cronExpression = cronExpression;
    }

    public static Schedule runOnce(Date runTime) {
        return new Schedule(runTime, null, null);
    }

    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        return new Schedule(firstRunTime, intervalInMillis, null);
    }

    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(null, null, cronExpression);
    }

    public Date getFirstRunTime() {
        return firstRunTime;
    }

    public Long getIntervalInMillis() {
        return intervalInMillis;
    }

    public String getCronExpression() {
        return cronExpression;
    }
}
