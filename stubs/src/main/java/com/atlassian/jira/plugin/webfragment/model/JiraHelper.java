// Stand-in for the host's com.atlassian.jira.plugin.webfragment.model.JiraHelper (Jira and its libraries are not rebuilt).
package com.atlassian.jira.plugin.webfragment.model;

public class JiraHelper {
}
