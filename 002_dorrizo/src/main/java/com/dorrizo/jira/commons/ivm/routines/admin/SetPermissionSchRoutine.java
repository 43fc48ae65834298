/*
 * Sets a project's permission scheme through the permission scheme manager, given a project and a
 * scheme name. A null name swaps every scheme on the project for the default one. A non-null name
 * is looked up and, only when found, replaces the current schemes.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.dorrizo.jira.commons.jira.JiraManagers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Choose the permission scheme that will govern the project, or remove all
 * schemes to have the default scheme for the project.
 * 
 * 
 */
public class SetPermissionSchRoutine extends AbstractSetSchRoutine {
    private static final Log LOG = LogFactory.getLog(SetPermissionSchRoutine.class);

    public SetPermissionSchRoutine(String name) {
        super(name);
    }

    @Override
    public boolean setScheme(Project prj, String schName) {
        // Only null means default; a blank name is still treated as a scheme name to look up.
        if (schName == null) {
            JiraManagers.getPermissionSchemeManager().removeSchemesFromProject(prj);
            JiraManagers.getPermissionSchemeManager().addDefaultSchemeToProject(prj);
        } else {
            Scheme sch = JiraManagers.getPermissionSchemeManager().getSchemeObject(schName);
            // An unknown name stops here, before removeSchemesFromProject, so existing permissions
            // stay in place.
            if (sch == null) {
                LOG.error(String.format("Cannot set scheme %s, it returned null (exists?).", schName));
                return false;
            }
            // All schemes are removed before the add, so the project ends with the named scheme
            // alone.
            JiraManagers.getPermissionSchemeManager().removeSchemesFromProject(prj);
            JiraManagers.getPermissionSchemeManager().addSchemeToProject(prj, sch);
        }
        return true;
    }

}
