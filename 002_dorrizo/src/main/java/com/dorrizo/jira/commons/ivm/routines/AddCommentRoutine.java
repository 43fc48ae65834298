/*
 * Adds a comment to an issue on behalf of a named user and returns the new comment's id as a
 * number. An optional fourth argument is read as a visibility restriction. It is tried in turn as
 * a group name, a project role name and a numeric project role id, and the first match sets the
 * comment's visibility. If none matches, a warning is logged and the comment is created without
 * restriction.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.gzipfilter.org.apache.commons.lang.math.NumberUtils;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddCommentRoutine extends AbstractRoutine<MutableDouble> {

    private final static Log LOG = LogFactory.getLog(AddCommentRoutine.class);

    /**
     * Three signatures: issue, user and text, optionally followed by a security level given either
     * as a string or as a number.
     */
    private static SILType[][] types = {
        {TypeInst.STRING, TypeInst.STRING, TypeInst.STRING},
        {TypeInst.STRING, TypeInst.STRING, TypeInst.STRING, TypeInst.STRING},
        {TypeInst.STRING, TypeInst.STRING, TypeInst.STRING, TypeInst.NUMBER}
    };

    public AddCommentRoutine(final String name) {
        super(name, types, true);
    }

    @Override
    protected SILValue<MutableDouble> executeRoutine(final SILContext ctx, final List<SILValue> params) {

        // All three strings are trimmed before use, so stray spaces around a key or user name do
        // not affect the lookups.
        String issueKey = StringUtils.trim(params.get(0).toStringValue());
        String username = StringUtils.trim(params.get(1).toStringValue());
        String text = StringUtils.trim(params.get(2).toStringValue());

        final Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
        if (issue == null) {
            final String msg = String.format("No such issue >>%s<<", issueKey);
            LOG.error(msg);
            // A missing issue is logged and answered with the factory's default number instead of
            // an exception, so the script keeps running.
            return SILValueFactory.number();
        }

        if (params.size() > 3) {
            final SILValue securityLevel = params.get(3);
            // Group names are tried first, so a group and a project role with the same name
            // resolve to the group.
            final Group group = JiraManagers.getUserGroupManager().getGroup(securityLevel.toStringValue());

            if (group != null) {
                final Comment comment = JiraManagers.getCommentManager().create(issue, UserHelper.toUserObject(username), text, group
                    .getName(), null, true);
                return SILValueFactory.number(comment.getId());
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Group >>%s<< does not exist. Trying to add comment by project role.",
                    securityLevel.toStringValue()));
            }

            final ProjectRoleManager prm = JiraManagers.getProjectRoleManager();
            final ProjectRole projectRole = prm.getProjectRole(securityLevel.toStringValue());

            if (projectRole != null) {
                final Comment comment = JiraManagers.getCommentManager().create(issue, UserHelper.toUserObject(username), text, null,
                    projectRole.getId(), true);
                return SILValueFactory.number(comment.getId());
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(String
                    .format("Project role >>%s<< does not exist. Trying to add comment by project role id.",
                        securityLevel.toStringValue()));
            }

            if (NumberUtils.isNumber(securityLevel.toStringValue())) {
                // An id with no matching role ends the routine without creating any comment,
                // unlike the unmatched non-numeric case below.
                if (prm.getProjectRole(Long.valueOf((long) securityLevel.toDoubleValue())) == null) {
                    final String msg = String.format("Project role id >>%s<< does not exist", securityLevel.toStringValue());
                    LOG.error(msg);
                    return SILValueFactory.number();
                }

                final Comment comment = JiraManagers.getCommentManager().create(issue, UserHelper.toUserObject(username), text, null,
                    Long.valueOf((long) securityLevel.toDoubleValue()), true);

                return SILValueFactory.number(comment.getId());
            }

            // Reached only when the level is neither a group, a role name nor a numeric string;
            // execution then falls through to the unrestricted comment.
            final String msg = String.format("Invalid security level >>%s<, adding public comment.",
                securityLevel.toStringValue());

            LOG.warn(msg);
        }

        // no usable security level was given - so this comment is 'public'
        final Comment comment = JiraManagers.getCommentManager().create(issue, UserHelper.toUserObject(username), text, true);

        return SILValueFactory.number(comment.getId());
    }

    @Override
    public String getParams() {
        return "(issue, username, comment [, securityLevel])";
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return TypeInst.NUMBER;
    }

}
