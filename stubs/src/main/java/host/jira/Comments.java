// The host's comments on issues (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The comments of the issues, in the order they were made, each visible to all or only to a group or a project
 * role. Adding a comment marks its issue updated and dispatches the "commented" event; editing one dispatches
 * "comment edited".
 */
public class Comments implements CommentManager {

	private static final Long ISSUE_COMMENTED = 6L;
	private static final Long ISSUE_COMMENT_EDITED = 14L;

	/** A comment as the host stores it; each read gives a copy. */
	private static class CommentImpl implements MutableComment {
		Long id;
		Long issueId;
		String author;
		String updateAuthor;
		String body;
		String groupLevel;
		Long roleLevelId;
		Date created;
		Date updated;

		CommentImpl copy() {
			CommentImpl c = new CommentImpl();
			c.id = id;
			c.issueId = issueId;
			c.author = author;
			c.updateAuthor = updateAuthor;
			c.body = body;
			c.groupLevel = groupLevel;
			c.roleLevelId = roleLevelId;
			c.created = created;
			c.updated = updated;
			return c;
		}

		@Override
		public Long getId() {
			return id;
		}

		@Override
		public Issue getIssue() {
			return ComponentAccessor.getIssueManager().getIssueObject(issueId);
		}

		@Override
		public String getBody() {
			return body;
		}

		@Override
		public ApplicationUser getAuthorApplicationUser() {
			return author != null ? ComponentAccessor.getUserManager().getUserByKey(author) : null;
		}

		@Override
		public ApplicationUser getUpdateAuthorApplicationUser() {
			return updateAuthor != null ? ComponentAccessor.getUserManager().getUserByKey(updateAuthor) : null;
		}

		@Override
		public Date getCreated() {
			return created;
		}

		@Override
		public Date getUpdated() {
			return updated;
		}

		@Override
		public String getGroupLevel() {
			return groupLevel;
		}

		@Override
		public Long getRoleLevelId() {
			return roleLevelId;
		}

		@Override
		public ProjectRole getRoleLevel() {
			ProjectRoleManager roles = ComponentAccessor.getComponent(ProjectRoleManager.class);
			return roleLevelId != null && roles != null ? roles.getProjectRole(roleLevelId) : null;
		}

		@Override
		public void setBody(String body) {
			this.body = body;
		}

		@Override
		public void setGroupLevel(String groupLevel) {
			this.groupLevel = groupLevel;
		}

		@Override
		public void setRoleLevelId(Long roleLevelId) {
			this.roleLevelId = roleLevelId;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Comment && id.equals(((Comment) o).getId());
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}
	}

	/**
	 * The comments are held only in this map in memory and are gone when the stub is discarded,
	 * unlike Jira, which stores them in its database.
	 */
	private final Map<Long, CommentImpl> comments = new LinkedHashMap<Long, CommentImpl>();
	private long nextId = 10000;

	@Override
	public synchronized List<Comment> getComments(Issue issue) {
		List<Comment> l = new ArrayList<Comment>();
		for (CommentImpl c : comments.values()) {
			if (c.issueId.equals(issue.getId())) {
				l.add(c.copy());
			}
		}
		return l;
	}

	/** The comments of the issue the user may see: the public ones and those of the user's groups and project roles. */
	@Override
	public List<Comment> getCommentsForUser(Issue issue, ApplicationUser user) {
		List<Comment> l = new ArrayList<Comment>();
		ProjectRoleManager roles = ComponentAccessor.getComponent(ProjectRoleManager.class);
		for (Comment c : getComments(issue)) {
			boolean inGroup = c.getGroupLevel() == null || (user != null && ComponentAccessor.getGroupManager().isUserInGroup(user.getDirectoryUser(),
					ComponentAccessor.getGroupManager().getGroup(c.getGroupLevel())));
			boolean inRole = c.getRoleLevelId() == null || (user != null && roles != null && c.getRoleLevel() != null
					&& roles.isUserInProjectRole(user, c.getRoleLevel(), issue.getProjectObject()));
			if (inGroup && inRole) {
				l.add(c);
			}
		}
		return l;
	}

	@Override
	public synchronized Comment getCommentById(Long commentId) {
		return comments.containsKey(commentId) ? comments.get(commentId).copy() : null;
	}

	@Override
	public MutableComment getMutableComment(Long commentId) {
		return (MutableComment) getCommentById(commentId);
	}

	@Override
	public Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
		return create(issue, author, body, null, null, dispatchEvent);
	}

	@Override
	public Comment create(Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, boolean dispatchEvent) {
		CommentImpl c = new CommentImpl();
		synchronized (this) {
			c.id = nextId++;
			c.issueId = issue.getId();
			c.author = author != null ? author.getKey() : null;
			c.updateAuthor = c.author;
			c.body = body;
			c.groupLevel = groupLevel;
			c.roleLevelId = roleLevelId;
			c.created = new Date();
			c.updated = c.created;
			comments.put(c.id, c);
		}
		MutableIssue stored = ComponentAccessor.getIssueManager().getIssueObject(issue.getId());
		stored.setUpdated(new Timestamp(c.created.getTime()));
		stored.store();
		if (dispatchEvent) {
			dispatch(ISSUE_COMMENTED, c, author);
		}
		return c.copy();
	}

	/** Stores the comment's text and visibility, updated now by the signed-in user. */
	@Override
	public void update(Comment comment, boolean dispatchEvent) {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
		CommentImpl c;
		synchronized (this) {
			c = comments.get(comment.getId());
			c.body = comment.getBody();
			c.groupLevel = comment.getGroupLevel();
			c.roleLevelId = comment.getRoleLevelId();
			c.updated = new Date();
			c.updateAuthor = user != null ? user.getKey() : null;
		}
		if (dispatchEvent) {
			dispatch(ISSUE_COMMENT_EDITED, c, user);
		}
	}

	private void dispatch(Long eventTypeId, CommentImpl c, ApplicationUser user) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("comment", c.copy());
		ComponentAccessor.getIssueEventManager().dispatchEvent(eventTypeId, c.getIssue(), params, user != null ? user.getDirectoryUser() : null);
	}
}
