// Stand-in for the host's com.atlassian.jira.issue.link.RemoteIssueLink (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.link;

public class RemoteIssueLink {
    private final Long id;
    private final Long issueId;
    private final String url;
    private final String title;

    public RemoteIssueLink(Long id, Long issueId, String url, String title) {
        this.id = id;
        this.issueId = issueId;
        this.url = url;
        this.title = title;
    }

    public Long getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    /**
     * This and every getter below always return null in this stub; Jira's link returns the values
     * it was built with.
     */
    public String getSummary() {
        return null;
    }

    public String getRelationship() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public String getIconTitle() {
        return null;
    }

    public String getStatusIconUrl() {
        return null;
    }

    public String getStatusIconTitle() {
        return null;
    }

    public String getStatusIconLink() {
        return null;
    }
}
