// Stand-in for the host's com.atlassian.jira.issue.watchers.WatcherManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.watchers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface WatcherManager {
    boolean isWatchingEnabled();

    boolean isWatching(ApplicationUser user, Issue issue);

    List<String> getCurrentWatcherUsernames(Issue issue);

    void startWatching(ApplicationUser user, Issue issue);

    void stopWatching(ApplicationUser user, Issue issue);
}
