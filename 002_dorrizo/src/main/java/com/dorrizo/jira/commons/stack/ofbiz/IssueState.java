/*
 * Snapshot read from storage: the row id, the creation time in epoch milliseconds, the issue key
 * and the stored name-to-string map, which is kept as given rather than copied.
 */
package com.dorrizo.jira.commons.stack.ofbiz;

import java.util.Map;

public class IssueState {

    private long id;

    private long timestamp;

    private String issueKey;

    private Map<String, String> values;

    protected IssueState(long id, long timestamp, String issueKey,
            Map<String, String> values) {
        super();
        this.id = id;
        this.timestamp = timestamp;
        this.issueKey = issueKey;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public Map<String, String> getValues() {
        return values;
    }

}
