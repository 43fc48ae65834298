/*
 * SIL event for a deleted JIRA project, with no issue and the fixed PROJECT_DELETED type.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.issue.MutableIssue;

import java.util.LinkedList;
import java.util.List;

public class ProjectDeletedSILEvent implements SILEvent {

  private final Long projectId;
  private final String projectKey;

  public ProjectDeletedSILEvent(ProjectDeletedEvent e) {
    projectId = e.getId();
    projectKey = e.getKey();
	}

  @Override
  public MutableIssue getIssue() {
    return null;
  }

  /**
   * Unlike the created event, these parameters come from the id and key captured at construction,
   * with no lookup: id first, then key.
   */
  @Override
  public List<String> getAdditionalParams() {
    List<String> params = new LinkedList<String>();
    params.add(String.valueOf(projectId));
    params.add(projectKey);
    return params;
  }

  @Override
  public SILEventType getType() {
    return ProjectEventTranslator.PROJECT_DELETED;
  }
}
