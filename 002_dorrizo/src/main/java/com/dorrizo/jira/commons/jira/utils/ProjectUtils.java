/*
 * Converts between issues, projects, project keys and project ids through the project manager.
 * Lookup failures never propagate: exceptions are logged and the method returns null, which
 * callers must treat as "no such project".
 */
package com.dorrizo.jira.commons.jira.utils;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.dorrizo.jira.commons.jira.JiraManagers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ProjectUtils {

    private static final Log LOG = LogFactory.getLog(ProjectUtils.class);

    private ProjectUtils() {
    }

    public static String getProjectKey(MutableIssue issue) {
        if (issue != null && issue.getProjectObject()!=null) {
            return issue.getProjectObject().getKey();
        }
        return null;
    }

    /**
     * The argument may be a project key or a project name. The key lookup runs first, and the name
     * lookup runs only when that gives null or throws.
     */
    public static Long getProjectId(String projectName) {
        if (projectName == null) {
            return null;
        }
        Project p = null;
        try {
            p = JiraManagers.getProjectManager().getProjectObjByKey(projectName);
        } catch (Exception ex) {
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("Cannot get project by key, trying by name [%s]",projectName));
        }
        try {
            // Reached both after a failed key lookup and after an exception, because p stays null
            // in either case.
            if (p == null)
                p = JiraManagers.getProjectManager().getProjectObjByName(projectName);
        }
        catch (Exception ex) {
            LOG.warn(String.format("Cannot get project by key or by name [%s]",projectName));
        }
        return p != null?p.getId() : null;
    }

    public static String getProjectKey(Long id) {
        if (id == null)
            return null;
        try {
            Project p = JiraManagers.getProjectManager().getProjectObj(id);
            return p != null?p.getKey() : null;
        }
        catch (Exception ex) {
            // Any exception from the id lookup is turned into a warning and a null key, the same
            // result as a missing project.
            LOG.warn(String.format("Cannot get project by id [%d]",id));
            return null;
        }
    }
}
