/*
 * Puts a user into a project role for one project and returns true only when the role service
 * accepts the change. Arguments are trimmed and checked, then the user, project and role are
 * resolved in that order. Each failure logs an error and returns false. A user already in the role
 * also gets false, logged only at debug level; otherwise the user's key is submitted to
 * ProjectRoleService as a user role actor.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddUserToRoleRoutine extends AbstractRoutine<MutableBoolean> {

    private final static Log LOG = LogFactory.getLog(AddUserToRoleRoutine.class);

    private static SILType[] types = {TypeInst.STRING, TypeInst.STRING, TypeInst.STRING};

    public AddUserToRoleRoutine(final String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(final SILContext ctx, final List<SILValue> params) {

        // Every exit before the final assignment returns this false value.
        SILValue<MutableBoolean> ret = SILValueFactory.bool(false);

        // A trimmed value that comes back null is treated as empty and ends the routine before any
        // lookup.
        String userName = StringUtils.trim(params.get(0).toStringValue());
        if (userName == null) {
            final String msg = "Empty user provided.";
            LOG.error(msg);
            return ret;
        }

        String projectKey = StringUtils.trim(params.get(1).toStringValue());
        if (projectKey == null) {
            final String msg = "Empty project provided.";
            LOG.error(msg);
            return ret;
        }

        String projectRoleKey = StringUtils.trim(params.get(2).toStringValue());
        if (projectRoleKey == null) {
            final String msg = "Empty project role provided.";
            LOG.error(msg);
            return ret;
        }

        // User resolution happens before the project lookup, so when both are missing only the
        // user error is logged.
        final ApplicationUser user = UserHelper.toUserObject(userName);
        if (user == null) {
            final String msg = String.format("User >>%s<< does not exist.", userName);
            LOG.error(msg);
            return ret;
        }

        final Project p = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);
        if (p == null) {
            final String msg = String.format("Project >>%s<< does not exist.", projectKey);
            LOG.error(msg);
            return ret;
        }

        final ProjectRoleManager prm = JiraManagers.getProjectRoleManager();
        final ProjectRole projectRole = prm.getProjectRole(projectRoleKey);

        if (projectRole == null) {
            final String msg = String.format("Project role >>%s<< does not exist.", projectRoleKey);
            LOG.error(msg);
            return ret;
        }

        // Membership is checked up front, so an existing member is reported as false without
        // calling the service.
        if (prm.isUserInProjectRole(user, projectRole, p)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("User %s is already in role %s for project %s", user.getKey(), projectRole.getName(),
                    p.getKey()));
            }
            return ret;
        }

        final ProjectRoleService projectRoleService = ComponentAccessor.getComponentOfType(ProjectRoleService.class);
        final List<String> actors = new ArrayList<String>();

        // The actor entry is the key of the resolved user object, not the trimmed name from the
        // arguments.
        actors.add(user.getKey());

        final SimpleErrorCollection errorCollection = new SimpleErrorCollection();
        // The user role actor type makes the service read the list entries as user identifiers.
        // Problems are gathered into errorCollection instead of being thrown.
        projectRoleService.addActorsToProjectRole(actors, projectRole, p, "atlassian-user-role-actor", errorCollection);

        // Service errors are visible only at debug level, and the routine returns false.
        if (errorCollection.hasAnyErrors()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Errors: %s", errorCollection.toString()));
            }
            return ret;
        }

        ret = SILValueFactory.bool(true);
        return ret;
    }

    @Override
    public String getParams() {
        return "(user, project, role)";
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return TypeInst.BOOLEAN;
    }

}
