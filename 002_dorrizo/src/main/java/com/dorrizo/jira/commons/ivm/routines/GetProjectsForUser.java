/*
 * Returns the keys of projects tied to a user as a SIL string array. The first argument is trimmed
 * and turned into a user, and an optional second argument, a string array of role names, selects
 * the strategy. With roles, every project is scanned for roles the user holds there whose name is
 * in the list. Without roles, UserHelper is asked for the projects where the user holds two fixed
 * numeric permissions. An unknown user gives an empty array.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Get all projects a user is assigned to.
 * 
 */
public class GetProjectsForUser extends
        AbstractRoutine<KeyableArraySILObject<MutableString>> {

    /**
     * Log for this class.
     */
    private static final Log LOG = LogFactory.getLog(GetProjectsForUser.class);

    /**
     * Static data types to be used when defining Routine.
     */
    private static final SILType TYPES[][] = new SILType[][]{{TypeInst.STRING},
            {TypeInst.STRING, TypeInst.STRING_ARR}};

    /**
     * Define a new routine.
     * 
     * @param name
     */
    public GetProjectsForUser(String name) {
        super(name, TYPES, false);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(
            SILContext ctx, List<SILValue> params) {

        // Get the user from the first argument and search for roles if passed
        final String username = StringUtils.trim(params.get(0).toStringValue());
        final ApplicationUser user = UserHelper.toUserObject(username);
        List<String> roles = null;
        // Roles are read before the user is checked. An absent second argument leaves roles null,
        // which later selects the permission path. An empty array takes the role path and can only
        // return nothing.
        if (params.size() > 1) {
            final SILValue<?> silRoles = params.get(1);
            roles = silRoles.toStringArray();
        }

        final SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory
                .stringArray();
        if (user == null) {
            final String msg = String.format("User >>%s<< does not exist.",
                    username);
            LOG.error(msg);
            return ret;
        }

        Set<Project> prjList;
        if (roles == null) {
            prjList = getProjectsByPermission(user);
        } else {
            prjList = getProjectsByRoles(user, roles);
        }

        final Collection<String> values = new ArrayList<String>();
        // On the role path the projects come from a HashSet, so the returned keys follow hash
        // iteration order, not the project manager's order.
        for (Project p : prjList) {
            values.add(p.getKey());
        }
        return SILValueFactory.stringArray(values);
    }

    /**
     * Get all of a user's projects matching the specified roles.
     * 
     * @param user
     * @param roles
     * @return
     */
    private Set<Project> getProjectsByRoles(ApplicationUser user,
            List<String> roles) {
        final ProjectRoleManager prm = JiraManagers.getProjectRoleManager();

        final Set<Project> projects = new HashSet<Project>();
        // Every project is checked against every role the user holds in it. The Set keeps each
        // project once even when several listed roles match; for example, a user holding both
        // "Developers" and "Administrators" in one project contributes that project once.
        for (Project p : JiraManagers.getProjectManager().getProjectObjects()) {
            for (ProjectRole role : prm.getProjectRoles(user, p)) {
                // Role names are matched with List.contains, which is exact, case-sensitive
                // equality with the names passed in.
                if (roles.contains(role.getName())) {
                    projects.add(p);
                }
            }
        }

        return projects;
    }

    /**
     * Get the projects in which the user holds the checked permissions.
     * 
     * @param user
     * @return
     */
    private Set<Project> getProjectsByPermission(ApplicationUser user) {
        // numeric JIRA permission ids
        final List<Integer> permissions = new ArrayList<Integer>();
        // These two ids alone decide which projects qualify when no roles are given; changing that
        // behaviour means changing this list.
        permissions.add(Integer.valueOf(13));
        permissions.add(Integer.valueOf(17));

        return UserHelper.getProjectsForUserWithPermissions(user, permissions,
                false);
    }

    @Override
    public String getParams() {
        return "(user, [roles])";
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }
}
