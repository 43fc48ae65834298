// Stand-in for the host's com.atlassian.jira.util.ImportUtils (Jira and its libraries are not rebuilt).
package com.atlassian.jira.util;

public class ImportUtils {
    private static final ThreadLocal<Boolean> INDEX_ISSUES = new ThreadLocal<Boolean>();

    /**
     * Whether issues are indexed as they change on this thread; they are unless set off.
     */
    public static boolean isIndexIssues() {
        Boolean index = INDEX_ISSUES.get();
        return index == null || index;
    }

    public static void setIndexIssues(boolean index) {
        INDEX_ISSUES.set(index);
    }
}
