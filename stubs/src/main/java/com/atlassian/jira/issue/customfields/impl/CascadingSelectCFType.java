// Stand-in for the host's com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.customfields.impl;

public class CascadingSelectCFType {
    public static final String PARENT_KEY = null;
}
