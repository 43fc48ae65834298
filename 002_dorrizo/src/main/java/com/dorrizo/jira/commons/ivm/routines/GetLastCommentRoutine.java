/*
 * Builds a SIL struct that describes the most recently created comment on an issue, given the
 * issue key as the single string argument. executeRoutine trims the key and resolves the issue
 * through the issue manager. It then loads the issue's comments through the comment manager, picks
 * the one with the latest creation date, and copies its fields into a builder taken from the
 * shared CommentSILType definition. Each failure or empty case returns a struct built from that
 * same builder with no fields set. Callers therefore get a value of the RETURN_TYPE shape instead
 * of an exception.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.CommentSILType;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Routine that gets the last comment added to a specified issue
 * 
 * 
 */
public class GetLastCommentRoutine extends AbstractRoutine<List<Object>> {

	/**
	 * Log for the class
	 */
	private static final Log LOG = LogFactory
			.getLog(GetLastCommentRoutine.class);

	/**
	 * Types array definition. Must be defined prior to constructor call.
	 */
	private static final SILType[] TYPES = new SILType[] { TypeInst.STRING };

	/**
	 * The definition of the struct returned by the routine
	 */
	public static final DefaultStructSILType RETURN_TYPE = CommentSILType
			.getInstance();

	/**
	 * Define a new routine.
	 * 
	 * @param name
	 */
	public GetLastCommentRoutine(final String name) {
		super(name, TYPES);

	}

	@Override
	protected SILValue<List<Object>> executeRoutine(final SILContext context,
			final List<SILValue> params) {
		// The empty value to return in error cases
		SILValue<List<Object>> ret;

		// The issue key
		final String key = StringUtils.trim(params.get(0).toStringValue());

		// build data once, fill out later
		final StructSILType.StructValueBuilder<List<Object>> valueBuilder = RETURN_TYPE
				.builder();

		// A null key after trimming ends the call early. The error is only logged, and the caller
		// receives the unfilled struct rather than an exception.
		if (key == null) {
			final String msg = "Cannot search for comments without issue key!";
			LOG.error(msg);
			ret = SILValueFactory.struct(RETURN_TYPE, valueBuilder.value());
			return ret;
		}

		final Issue issue = JiraManagers.getIssueManager().getIssueObject(key);
		if (issue == null) {
			final String msg = String.format("Cannot find issue for key %s",
					key);
			LOG.error(msg);
			ret = SILValueFactory.struct(RETURN_TYPE, valueBuilder.value());
			return ret;
		}

		final CommentManager commentManager = JiraManagers.getCommentManager();
		final List<Comment> comments = commentManager.getComments(issue);
		// An issue without comments is a normal case, so it is logged only at debug level, unlike
		// the error paths above.
		if (comments == null || comments.isEmpty()) {
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("No comments for issue %s", key));
			ret = SILValueFactory.struct(RETURN_TYPE, valueBuilder.value());
			return ret;
		}

		/*
		 * Scan all comments and find the comment with the newest creation date
		 */
		Comment newestComment = comments.get(0);
		// The scan starts from the first comment, and a candidate replaces it only when its
		// creation date is strictly later. With equal dates, the earliest one in list order wins;
		// for example, comments created at 10:00, 12:00 and 12:00 keep the first 12:00 comment.
		for (final Comment cmt : comments) {
			if (newestComment.getCreated().compareTo(cmt.getCreated()) == -1) {
				newestComment = cmt;
			}
		}

		/*
		 * initialize SIL struct
		 */
		valueBuilder.field("id",
				SILValueFactory.string(String.valueOf(newestComment.getId())).getObject());
		valueBuilder.field("text", SILValueFactory.string(newestComment.getBody()).getObject());
		// When no user is attached, the author and update author fall back to an empty string, so
		// the author and updatedBy fields always receive a string.
		String uName = newestComment.getAuthorApplicationUser() != null
				? newestComment.getAuthorApplicationUser().getKey() : "";
		valueBuilder.field("author", SILValueFactory.string(uName).getObject());
		valueBuilder.field("created", SILValueFactory.date(newestComment.getCreated()).getObject());
		uName = newestComment.getUpdateAuthorApplicationUser() != null
				? newestComment.getUpdateAuthorApplicationUser().getKey() : "";
		valueBuilder.field("updatedBy", SILValueFactory.string(uName).getObject());

		// Some comments have no update date. In that case the argument-less date factory fills the
		// updated field, so it is never left out of the struct.
		final Date updated = newestComment.getUpdated();
		if (null != updated) {
			valueBuilder.field("updated", SILValueFactory.date(updated).getObject());
		} else {
			valueBuilder.field("updated", SILValueFactory.date().getObject());
		}

		final String groupLevel = newestComment.getGroupLevel();
		// The security level is chosen in order: a non-empty group level first, otherwise the
		// project role's toString text, otherwise the literal "All Users". Each branch builds and
		// returns the struct itself.
		if (groupLevel != null && groupLevel.equals("") == false) {
			valueBuilder.field("securityLevel", SILValueFactory.string(groupLevel).getObject());
			ret = SILValueFactory.struct(RETURN_TYPE, valueBuilder.value());
			return ret;
		} else {
			final ProjectRole roleLevel = newestComment.getRoleLevel();
			if (roleLevel != null) {
				valueBuilder.field("securityLevel", SILValueFactory.string(roleLevel.toString()).getObject());
				ret = SILValueFactory.struct(RETURN_TYPE, valueBuilder.value());
				return ret;
			} else {
				valueBuilder.field("securityLevel", SILValueFactory.string("All Users").getObject());
				ret = SILValueFactory.struct(RETURN_TYPE, valueBuilder.value());
				return ret;
			}
		}
	}

	@Override
	public SILType<List<Object>> getReturnType() {
		return RETURN_TYPE;
	}

	@Override
	public String getParams() {
		return "(issueKey)";
	}
}
