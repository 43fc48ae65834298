// Stand-in for the host's com.atlassian.jira.bc.issue.IssueService (Jira and its libraries are not rebuilt).
package com.atlassian.jira.bc.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.util.ErrorCollection;

public interface IssueService {
    TransitionValidationResult validateTransition(User user, Long issueId, int actionId, IssueInputParameters issueInputParameters);

    IssueResult transition(User user, TransitionValidationResult transitionResult);

    class TransitionValidationResult {
        private final ErrorCollection errorCollection;

        public TransitionValidationResult(ErrorCollection errorCollection) {
            this.errorCollection = errorCollection;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }
    }

    class IssueResult {
        private final ErrorCollection errorCollection;

        public IssueResult(ErrorCollection errorCollection) {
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
