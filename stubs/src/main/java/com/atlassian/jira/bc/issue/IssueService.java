// Stand-in for the host's com.atlassian.jira.bc.issue.IssueService (Jira and its libraries are not rebuilt).
package com.atlassian.jira.bc.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;

public interface IssueService {
    TransitionValidationResult validateTransition(User user, Long issueId, int actionId, IssueInputParameters issueInputParameters);

    IssueResult transition(User user, TransitionValidationResult transitionResult);

    class TransitionValidationResult {
        private final ErrorCollection errorCollection;
        private final MutableIssue issue;
        private final int actionId;

        public TransitionValidationResult(ErrorCollection errorCollection) {
            this(errorCollection, null, 0);
        }

        /**
         * The checked transition of the issue, which transition() runs.
         */
        public TransitionValidationResult(ErrorCollection errorCollection, MutableIssue issue, int actionId) {
            this.errorCollection = errorCollection;
            this.issue = issue;
            this.actionId = actionId;
        }

        public MutableIssue getIssue() {
            return issue;
        }

        public int getActionId() {
            return actionId;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }
    }

    /**
     * This stub holds only the errors, while Jira's IssueResult also carries the resulting issue
     * through getIssue.
     */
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
