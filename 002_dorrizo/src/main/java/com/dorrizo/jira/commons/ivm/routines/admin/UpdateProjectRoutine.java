/*
 * Updates an existing Jira project from the values passed to the doProjectSet hook inherited from
 * AbstractProjectSetRoutine. It first looks the project up by key, then gets ProjectService,
 * validates the update as the logged-in user and applies it only if validation passed, returning
 * the Project that updateProject gives back. A missing project, a missing service or a failed
 * validation is each logged and thrown as a SILException, and in those cases updateProject is
 * never reached.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.sil.lang.SILException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Update a Project
 */
public class UpdateProjectRoutine extends AbstractProjectSetRoutine {
    private static final Log LOG = LogFactory.getLog(UpdateProjectRoutine.class);

    public UpdateProjectRoutine(String name) {
        super(name);
    }

    @Override
    protected Project doProjectSet(String key, String name, String description, String lead, String url, long assigneeType, long avatarId) {
        // Check if the project already exists
        Project prj = JiraManagers.getProjectManager().getProjectObjByKey(key);

        // The key lookup runs before the service is fetched, so updating an unknown key fails here
        // with a message that names the key.
        if (prj == null) {
            String msg = String.format("Project with key '%s' does not exist. Cannot update.", key);
            LOG.error(msg);
            throw new SILException(msg);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Updating project with key '%s'", key));
        }

        ProjectService projectService = ComponentAccessor.getComponentOfType(ProjectService.class);

        if (projectService == null) {
            String msg = "Project service not found";
            LOG.error(msg);
            throw new SILException(msg);
        }

        // Validation runs as the logged-in directory user, so the service's permission and field
        // checks apply to that user, and the result holds the values that updateProject uses at
        // the end.
        ProjectService.UpdateProjectValidationResult updateProjectValidationResult = projectService.validateUpdateProject(CurrentUserHelper.getLoggedInDirectoryUser(),
                name, key, description, lead, url, assigneeType, avatarId);

        if (!updateProjectValidationResult.isValid()) {
            // Only the single worst reason from the error collection goes into the exception text;
            // the individual error messages are dropped.
            ErrorCollection.Reason reason = ErrorCollection.Reason.getWorstReason(updateProjectValidationResult.getErrorCollection().getReasons());
            String msg = String.format("Project cannot be updated, reason >> %s <<", reason.name());
            LOG.error(msg);
            throw new SILException(msg);
        }

        // updateProject takes the validation result and not the raw fields, so it depends on the
        // isValid check above having passed.
        return projectService.updateProject(updateProjectValidationResult);
    }
}
