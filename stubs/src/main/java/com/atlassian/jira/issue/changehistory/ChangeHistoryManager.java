// Stand-in for the host's com.atlassian.jira.issue.changehistory.ChangeHistoryManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import java.util.List;

public interface ChangeHistoryManager {
    List<ChangeHistoryItem> getAllChangeItems(Issue issue);

    List<ChangeItemBean> getChangeItemsForField(Issue issue, String changeItemFieldName);
}
