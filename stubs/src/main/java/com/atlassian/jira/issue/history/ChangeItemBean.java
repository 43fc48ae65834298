// Stand-in for the host's com.atlassian.jira.issue.history.ChangeItemBean (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.history;

import java.sql.Timestamp;

public class ChangeItemBean {
    /**
     * Kept, but this stub has no getFieldType, unlike Jira's ChangeItemBean.
     */
    private final String fieldType;
    private final String field;
    private final String from;
    private final String fromString;
    private final String to;
    private final String toString;
    private final Timestamp created;

    public ChangeItemBean(String fieldType, String field, String from, String fromString, String to, String toString) {
        this(fieldType, field, from, fromString, to, toString, new Timestamp(System.currentTimeMillis()));
    }

    public ChangeItemBean(String fieldType, String field, String from, String fromString, String to, String toString, Timestamp created) {
        this.fieldType = fieldType;
        this.field = field;
        this.from = from;
        this.fromString = fromString;
        this.to = to;
        this.toString = toString;
        this.created = created;
    }

    public String getField() {
        return field;
    }

    public String getFrom() {
        return from;
    }

    public String getFromString() {
        return fromString;
    }

    public String getTo() {
        return to;
    }

    public String getToString() {
        return toString;
    }

    public Timestamp getCreated() {
        return created;
    }
}
