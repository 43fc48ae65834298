// Stand-in for the host's com.atlassian.jira.issue.attachment.Attachment (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;

/**
 * Holds only id, issue, filename, mimetype; Jira's also gives size and author.
 */
public class Attachment {
    private final Long id;
    private final Issue issue;
    private final String filename;
    private final String mimetype;

    public Attachment(Long id, Issue issue, String filename, String mimetype) {
        this.id = id;
        this.issue = issue;
        this.filename = filename;
        this.mimetype = mimetype;
    }

    public Long getId() {
        return id;
    }

    public Issue getIssueObject() {
        return issue;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimetype() {
        return mimetype;
    }
}
