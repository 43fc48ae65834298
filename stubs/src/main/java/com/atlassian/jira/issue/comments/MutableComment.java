// Stand-in for the host's com.atlassian.jira.issue.comments.MutableComment (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.comments;

public interface MutableComment extends Comment {
    void setBody(String body);

    void setGroupLevel(String groupLevel);

    void setRoleLevelId(Long roleLevelId);
}
