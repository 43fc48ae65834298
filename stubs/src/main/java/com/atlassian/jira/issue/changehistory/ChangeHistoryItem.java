// Stand-in for the host's com.atlassian.jira.issue.changehistory.ChangeHistoryItem (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.changehistory;

import java.sql.Timestamp;

/**
 * Holds no ids or issue key, which Jira's ChangeHistoryItem also gives.
 */
public class ChangeHistoryItem {
    private final String field;
    private final String userKey;
    private final Timestamp created;
    private final String from;
    private final String to;

    public ChangeHistoryItem(String field, String userKey, Timestamp created, String from, String to) {
        this.field = field;
        this.userKey = userKey;
        this.created = created;
        this.from = from;
        this.to = to;
    }

    public String getField() {
        return field;
    }

    public String getUserKey() {
        return userKey;
    }

    public Timestamp getCreated() {
        return created;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
