/*
 * Creates a project from the values the inherited project-set routine supplies. It then attaches
 * the default permission scheme and the default issue type screen scheme to the new project, and
 * returns it to the base class.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.project.Project;
import com.dorrizo.jira.commons.jira.JiraManagers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a project within JIRA and associates it with the default permission
 * scheme and the default issue type screen scheme.
 */
@SuppressWarnings("serial")
public class CreateProjectRoutine extends AbstractProjectSetRoutine {

    private static final Log LOG = LogFactory.getLog(CreateProjectRoutine.class);

    public CreateProjectRoutine(String name) {
        super(name);
    }

    /**
     * Called by the base routine with already-extracted argument values. Scheme association needs
     * the Project object returned by createProject, so the two association calls must stay after
     * it. An exception from createProject leaves no schemes attached.
     */
    @Override
    protected Project doProjectSet(String key, String name, String description, String lead, String url,
            long assigneeType, long avatarId) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Creating project with key '%s'", key));
        }
        Project prj = JiraManagers.getProjectManager().createProject(name, key, description, lead, url, assigneeType,
                avatarId);
        JiraManagers.getPermissionSchemeManager().addDefaultSchemeToProject(prj);
        JiraManagers.getIssueTypeScreenSchemeManager().associateWithDefaultScheme(prj);
        return prj;
    }

}
