// Stand-in for the host's com.atlassian.jira.task.context.Contexts (Jira and its libraries are not rebuilt).
package com.atlassian.jira.task.context;

public class Contexts {
    private static final Context NULL_CONTEXT = new Context() {
    };

    /**
     * A context that reports progress to no one.
     */
    public static Context nullContext() {
        return NULL_CONTEXT;
    }
}
