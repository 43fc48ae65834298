// Stand-in for the host's com.atlassian.jira.bc.project.ProjectService (Jira and its libraries are not rebuilt).
package com.atlassian.jira.bc.project;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;

public interface ProjectService {
    UpdateProjectValidationResult validateUpdateProject(User user, String name, String key, String description, String lead,
            String url, Long assigneeType, Long avatarId);

    Project updateProject(UpdateProjectValidationResult updateProjectValidationResult);

    /**
     * Holds only the error collection, unlike Jira, whose result also carries the validated
     * project values.
     */
    class UpdateProjectValidationResult {
        private final ErrorCollection errorCollection;

        public UpdateProjectValidationResult(ErrorCollection errorCollection) {
            this.errorCollection = errorCollection;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }
    }
}
