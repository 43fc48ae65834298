/*
 * Script routine that returns the keys of every user who is an actor in any project role of the
 * given project. It walks all project roles known to the role manager, gathers each role's actors
 * for that project into a set, then converts the users to keys. A blank or unknown project key is
 * logged and yields an empty array.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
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

public class ProjectMembersRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {

    private static final Log LOG = LogFactory.getLog(ProjectMembersRoutine.class);
    
    private static SILType[] types = { TypeInst.STRING };
    
    public ProjectMembersRoutine(String name) {
        super(name, types, false);
    }
    
    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(
            SILContext ctx, List<SILValue> params) {
        
        SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory.stringArray();
        String projectKey = StringUtils.trim(params.get(0).toStringValue());
        
        if (projectKey == null) {
            String msg = "Empty project provided.";
            LOG.error(msg);
            return ret;
        }
        
        Project p = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);
        if (p == null) {
            String msg = String.format("Project >>%s<< does not exist.", projectKey);
            LOG.error(msg);
            return ret;
        }
        
        ProjectRoleManager prjRoleManager = JiraManagers.getProjectRoleManager();
        Collection<ProjectRole> projectRoles = prjRoleManager.getProjectRoles();
        // A set, so a user holding several roles in the project appears once; being a HashSet, the
        // order of the returned keys is not defined.
        Set<ApplicationUser> users = new HashSet<ApplicationUser>();
        if (projectRoles != null) {
            for (ProjectRole pr : projectRoles) {
                ProjectRoleActors pra = prjRoleManager.getProjectRoleActors(pr, p);
                // A null actor record is skipped, so such a role adds nothing to the result.
                if (pra != null) {
                    users.addAll(pra.getApplicationUsers());
                }
            }
        }
        
        Collection<String> silValue = new ArrayList<String>();
        // Null entries are skipped and the rest are returned as user keys rather than user
        // objects.
        for (ApplicationUser user : users) {
            if (user == null) {
                continue;
            }
            silValue.add(user.getKey());
        }
        // No roles, or roles without users, give an empty array rather than an error.
        return SILValueFactory.stringArray(silValue);
    }

    @Override
    public String getParams() {
        return "(project)";
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }

}
