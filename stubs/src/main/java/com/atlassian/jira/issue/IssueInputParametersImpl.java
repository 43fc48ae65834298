// Stand-in for the host's com.atlassian.jira.issue.IssueInputParametersImpl (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue;

import java.util.HashMap;
import java.util.Map;

public class IssueInputParametersImpl implements IssueInputParameters {
    private final Map actionParameters;

    public IssueInputParametersImpl() {
        this(new HashMap());
    }

    /**
     * @param actionParameters the form parameters, by field id
     */
    public IssueInputParametersImpl(Map actionParameters) {
        this.actionParameters = actionParameters;
    }
}
