// Stand-in for the host's com.atlassian.jira.issue.customfields.impl.SelectCFType (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.customfields.impl;

public class SelectCFType {
}
