/*
 * Implements a script-callable routine that replaces a comment's body and can also change who may
 * see it. It saves the comment through the comment manager and returns a comment struct.
 * executeRoutine loads the mutable comment and sets the trimmed text. When a third argument is
 * present, it clears the old visibility with removeSecurityLevel, then tries the argument as a
 * group name, then as a project role name, then as a numeric project role id. Every exit goes
 * through buildComment, which yields an empty struct on failure or the filled struct after an
 * update.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.CommentSILType;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EditCommentRoutine extends AbstractRoutine<List<Object>> {

    private static final Log LOG = LogFactory.getLog(EditCommentRoutine.class);

    /**
     * Two argument shapes, matching getParams: id and text, or id, text and security level; the id
     * is a number and the rest are strings.
     */
    private static SILType[][] types = { { TypeInst.NUMBER, TypeInst.STRING }, { TypeInst.NUMBER, TypeInst.STRING, TypeInst.STRING } };

    private static DefaultStructSILType RETURN_TYPE = CommentSILType.getInstance();

    public EditCommentRoutine(final String name) {
        super(name, types);
    }

    @Override
    protected SILValue<List<Object>> executeRoutine(final SILContext ctx, final List<SILValue> params) {
        // The numeric argument arrives as a double and the cast truncates it, so 42.7 looks up
        // comment 42.
        final long commentId = (long) params.get(0).toDoubleValue();
        final String text = StringUtils.trim(params.get(1).toStringValue());

        MutableComment mutableComment = JiraManagers.getCommentManager().getMutableComment(commentId);
        // A missing comment is logged and answered with an empty struct, and nothing is saved.
        if (mutableComment == null) {
            LOG.error(String.format("Doesn't exist a comment with the id >>%d<<.", commentId));
            return SILValueFactory.struct(RETURN_TYPE, buildComment(null, ""));
        }

        // A null trimmed text stops here with an empty struct. Otherwise the new body is set on
        // the in-memory comment, which is saved only by one of the update calls below.
        if (text == null) {
            LOG.error(String.format("Can't edit with empty text the comment with the id >>%d<<.", commentId));
            return SILValueFactory.struct(RETURN_TYPE, buildComment(null, ""));
        } else {
            mutableComment.setBody(text);
        }

        // With only two arguments the existing visibility is left as it is and only the new body
        // is saved; the returned securityLevel field is then empty.
        if (params.size() <= 2) {
            JiraManagers.getCommentManager().update(mutableComment, true);
            return SILValueFactory.struct(RETURN_TYPE, buildComment(mutableComment, ""));
        }

        // Visibility is cleared before the lookups so the new level does not sit beside the old
        // one. If the role-id lookup at the end fails, this cleared state is left unsaved.
        removeSecurityLevel(mutableComment);
        final String securityLevel = StringUtils.trim(params.get(2).toStringValue());
        // Group names are tried first, so a value that names both a group and a project role
        // becomes a group restriction.
        Group group = JiraManagers.getUserGroupManager().getGroup(securityLevel);
        if (group != null) {
            mutableComment.setGroupLevel(group.getName());
            JiraManagers.getCommentManager().update(mutableComment, true);
            return SILValueFactory.struct(RETURN_TYPE, buildComment(mutableComment, securityLevel));
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Group >>%s<< does not exist. Trying to edit comment by project role.", securityLevel));
        }
        ProjectRoleManager prm = JiraManagers.getProjectRoleManager();
        ProjectRole projectRole = prm.getProjectRole(securityLevel);
        if (projectRole != null) {
            mutableComment.setRoleLevelId(projectRole.getId());
            JiraManagers.getCommentManager().update(mutableComment, true);
            return SILValueFactory.struct(RETURN_TYPE, buildComment(mutableComment, securityLevel));
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Project role >>%s<< does not exist. Trying to edit comment by project role id.", securityLevel));
        }
        // A level that names neither a group nor a role and does not parse as a number (NaN) still
        // saves the comment, now with no visibility restriction. For example, "Testers2" gives
        // this result when no such group or role exists.
        if (Double.isNaN(SILValueFactory.number(securityLevel).toDoubleValue())) {
            final String msg = String.format("Invalid security level >>%s<, editing public comment.", securityLevel);
            LOG.warn(msg);
            JiraManagers.getCommentManager().update(mutableComment, true);
            return SILValueFactory.struct(RETURN_TYPE, buildComment(mutableComment, ""));
        }

        // A numeric level is read as a project role id, so "10002" sets role id 10002. If no role
        // has that id, the routine returns an empty struct without saving.
        if (prm.getProjectRole((long) SILValueFactory.number(securityLevel).toDoubleValue()) == null) {
            final String msg = String.format("Project role id >>%s<< does not exist", securityLevel);
            LOG.error(msg);
            return SILValueFactory.struct(RETURN_TYPE, buildComment(null, ""));
        } else {
            mutableComment.setRoleLevelId((long) SILValueFactory.number(securityLevel).toDoubleValue());
            JiraManagers.getCommentManager().update(mutableComment, true);
            return SILValueFactory.struct(RETURN_TYPE, buildComment(mutableComment, securityLevel));
        }
    }

    /**
     * Clears whichever of group level or role level is set, checking group first; when a group
     * level is present the role level is left untouched.
     */
    private void removeSecurityLevel(final MutableComment mutableComment) {
        if (mutableComment.getGroupLevel() != null) {
            mutableComment.setGroupLevel(null);
        } else if (mutableComment.getRoleLevelId() != null) {
            mutableComment.setRoleLevelId(null);
        }
    }

    /**
     * Turns a saved comment into the struct from CommentSILType, or an empty struct for null.
     * author and updatedBy hold user keys, or "" when absent, and updatedBy is the user of the
     * current authentication context. updated is the current clock time rather than a value read
     * from the comment, and securityLevel echoes the caller's string, not a resolved name.
     */
    @SuppressWarnings("unchecked")
    private List<Object> buildComment(final MutableComment mutableComment, final String securityLevel) {
        // no comment available: return an empty struct
        if (mutableComment == null) {
            return RETURN_TYPE.builder().value();
        }
        String uName = mutableComment.getAuthorApplicationUser() != null ? mutableComment.getAuthorApplicationUser().getKey() : "";
        JiraAuthenticationContext authenticationContext = JiraManagers.getJiraAuthenticationContext();
        return (List) CommentSILType.getInstance().builder()
                .field("id", SILValueFactory.string(String.valueOf(mutableComment.getId())).getObject())
                .field("text", SILValueFactory.string(mutableComment.getBody()).getObject())
                .field("author", SILValueFactory.string(uName).getObject())
                .field("created", SILValueFactory.date(mutableComment.getCreated()).getObject())
                .field("updatedBy", SILValueFactory.string(authenticationContext.getUser() != null ? authenticationContext.getUser().getKey() : "").getObject())
                .field("updated", SILValueFactory.date(Calendar.getInstance().getTimeInMillis()).getObject())
                .field("securityLevel", SILValueFactory.string(securityLevel).getObject())
                .value();
    }

    @Override
    public String getParams() {
        return "(comment_id, comment[, securityLevel])";
    }

    @Override
    public SILType<List<Object>> getReturnType() {
        return RETURN_TYPE;
    }
}
