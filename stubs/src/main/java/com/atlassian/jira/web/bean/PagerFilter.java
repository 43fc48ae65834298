// Stand-in for the host's com.atlassian.jira.web.bean.PagerFilter (Jira and its libraries are not rebuilt).
package com.atlassian.jira.web.bean;

public class PagerFilter {
    private final int max;

    public PagerFilter(int max) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(Integer.MAX_VALUE);
    }
}
