// Stand-in for the host's com.atlassian.jira.issue.comments.CommentManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface CommentManager {
    List<Comment> getComments(Issue issue);

    List<Comment> getCommentsForUser(Issue issue, ApplicationUser user);

    Comment getCommentById(Long commentId);

    MutableComment getMutableComment(Long commentId);

    Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent);

    Comment create(Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, boolean dispatchEvent);

    void update(Comment comment, boolean dispatchEvent);
}
