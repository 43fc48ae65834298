// Stand-in for the host's com.atlassian.jira.timezone.TimeZoneManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {
    TimeZone getLoggedInUserTimeZone();
}
