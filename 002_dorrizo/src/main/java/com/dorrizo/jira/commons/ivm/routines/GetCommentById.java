/*
 * Implements a script routine that reads one comment by numeric id and returns it as a struct of
 * the comment type. Fields are filled one by one on a builder, and an unknown id returns the
 * builder's empty struct. The securityLevel field is chosen by precedence: a non-empty group
 * level, then the project role, then the fixed text "All Users".
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.security.roles.ProjectRole;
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

public class GetCommentById extends AbstractRoutine<List<Object>> {

    private static final Log LOG = LogFactory.getLog(GetCommentById.class);

    private static SILType[] types = { TypeInst.NUMBER };

    private static final DefaultStructSILType RETURN_TYPE = CommentSILType.getInstance();

    public GetCommentById(final String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<List<Object>> executeRoutine(final SILContext context, final List<SILValue> params) {
        // The double argument is truncated to a long id, so 7.9 becomes 7.
        final long commentId = (long) params.get(0).toDoubleValue();

        Comment comment = JiraManagers.getCommentManager().getCommentById(commentId);

        StructSILType.StructValueBuilder<List<Object>> builder = RETURN_TYPE.builder();

        if (comment == null) {
            LOG.error(String.format("Invalid comment id provided >>%d<<", commentId));
            return SILValueFactory.struct(RETURN_TYPE, builder.value());
        }

        builder.field("id", SILValueFactory.string(String.valueOf(comment.getId())).getObject());
        builder.field("text", SILValueFactory.string(comment.getBody()).getObject());
        // author and updatedBy carry user keys, or "" when the comment has no such user.
        String uName = comment.getAuthorApplicationUser() != null ? comment.getAuthorApplicationUser().getKey() : "";
        builder.field("author", SILValueFactory.string(uName).getObject());
        builder.field("created", SILValueFactory.date(comment.getCreated()).getObject());
        uName = comment.getUpdateAuthorApplicationUser() != null ? comment.getUpdateAuthorApplicationUser().getKey() : "";
        builder.field("updatedBy", SILValueFactory.string(uName).getObject());
        // A comment with no update date gets an empty string in this field instead of a date, so
        // callers can see either type here.
        Date updated = comment.getUpdated();
        if (updated != null) {
            builder.field("updated", SILValueFactory.date(updated).getObject());
        } else {
            builder.field("updated", SILValueFactory.string("").getObject());
        }

        final String groupLevel = comment.getGroupLevel();
        // An empty group name counts as no group and falls through to the role check.
        if (groupLevel != null && !"".equals(groupLevel)) {
            builder.field("securityLevel", SILValueFactory.string(groupLevel).getObject());
            return SILValueFactory.struct(RETURN_TYPE, builder.value());
        }

        ProjectRole roleLevel = comment.getRoleLevel();
        if (roleLevel != null) {
            // The role is rendered through its toString, so the text shown is whatever ProjectRole
            // produces for it.
            builder.field("securityLevel", SILValueFactory.string(roleLevel.toString()).getObject());
            return SILValueFactory.struct(RETURN_TYPE, builder.value());
        }

        // Neither a group nor a role restricts the comment, so it is reported as visible to
        // everyone.
        builder.field("securityLevel", SILValueFactory.string("All Users").getObject());
        return SILValueFactory.struct(RETURN_TYPE, builder.value());
    }

    @Override
    public SILType<List<Object>> getReturnType() {
        return RETURN_TYPE;
    }

    @Override
    public String getParams() {
        return "(comment_id)";
    }
}
