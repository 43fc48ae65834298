/*
 * Stores timestamped snapshots of name-to-string values per issue key: insert, delete by id or by
 * issue, and fetch the newest.
 */
package com.dorrizo.jira.commons.stack;

import com.dorrizo.jira.commons.stack.ofbiz.IssueState;

import java.util.Map;

public interface IssueStateService {

    IssueState insertState(String issueKey, Map<String, String> values);

    void deleteState(long id);

    void deleteStatesForIssue(String issueKey);

    IssueState getLatestState(String issueKey);

}
