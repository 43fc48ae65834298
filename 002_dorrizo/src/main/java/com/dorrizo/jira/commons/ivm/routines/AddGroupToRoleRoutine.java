/*
 * Adds a group as an actor of a project role within one project and returns true only when the
 * role service reports no errors. The three arguments are trimmed and checked in order, then the
 * group, project and role are each resolved. The first failure is logged and ends the routine with
 * false. The role is updated through ProjectRoleService using the group role actor type, with the
 * group's own name as the actor.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.GroupHelper;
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

public class AddGroupToRoleRoutine extends AbstractRoutine<MutableBoolean> {

    private final static Log LOG = LogFactory.getLog(AddGroupToRoleRoutine.class);

    /**
     * Exactly three string arguments: group name, project key and role name.
     */
    private static SILType[] types = {TypeInst.STRING, TypeInst.STRING, TypeInst.STRING};

    public AddGroupToRoleRoutine(final String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(final SILContext ctx, final List<SILValue> params) {

        // Starts as false and is replaced only after a service call with no errors, so every early
        // return reports failure.
        SILValue<MutableBoolean> ret = SILValueFactory.bool(false);

        // Each argument is trimmed and rejected when the trim yields null; the same pattern
        // repeats for project and role.
        String groupName = StringUtils.trim(params.get(0).toStringValue());
        if (groupName == null) {
            final String msg = "Empty group provided.";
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

        // The group is looked up through GroupHelper, and its resolved name, not the raw input, is
        // what gets added as the actor.
        final Group grp = GroupHelper.getGroup(groupName);
        if (grp == null) {
            final String msg = String.format("Group >>%s<< does not exist.", groupName);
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
        // The role is resolved through the name-taking lookup only, so a numeric id string is
        // treated as a name here.
        final ProjectRole projectRole = prm.getProjectRole(projectRoleKey);

        if (projectRole == null) {
            final String msg = String.format("Project role >>%s<< does not exist.", projectRoleKey);
            LOG.error(msg);
            return ret;
        }

        final ProjectRoleService projectRoleService = ComponentAccessor.getComponentOfType(ProjectRoleService.class);
        final List<String> actors = new ArrayList<String>();

        actors.add(grp.getName());

        final SimpleErrorCollection errorCollection = new SimpleErrorCollection();
        // The actor type string tells the service to treat the list entries as groups.
        // Service-side problems are collected in errorCollection rather than thrown.
        projectRoleService.addActorsToProjectRole(actors, projectRole, p, "atlassian-group-role-actor", errorCollection);

        // Errors are logged only at debug level, so a false result may leave nothing in a log
        // running at a higher level.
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
        return "(group, project, role)";
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return TypeInst.BOOLEAN;
    }

}
