// Stand-in for the host's com.atlassian.jira.issue.link.RemoteIssueLinkBuilder (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.link;

public class RemoteIssueLinkBuilder {
    private Long id;
    private Long issueId;
    private String url;
    private String title;

    public RemoteIssueLinkBuilder issueId(Long issueId) {
        this.issueId = issueId;
        return this;
    }

    public RemoteIssueLinkBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RemoteIssueLinkBuilder title(String title) {
        this.title = title;
        return this;
    }

    /**
     * Id stays null here; Jira's builder has an id setter.
     */
    public RemoteIssueLink build() {
        return new RemoteIssueLink(id, issueId, url, title);
    }
}
