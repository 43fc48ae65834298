/*
 * SIL event for a created JIRA project: it keeps only the project id, has no issue, and reports
 * the fixed PROJECT_CREATED type.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.jira.event.ProjectCreatedEvent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.util.Converters;

import java.util.LinkedList;
import java.util.List;

public class ProjectCreatedSILEvent implements SILEvent {

  private final Long projectId;

  public ProjectCreatedSILEvent(ProjectCreatedEvent e) {
    projectId = e.getId();
	}

  @Override
  public MutableIssue getIssue() {
    return null;
  }

  /**
   * The project is fetched when parameters are requested; the list holds the id, then the project
   * converted to its SIL string form.
   */
  @Override
  public List<String> getAdditionalParams() {
    List<String> params = new LinkedList<String>();
    Project project = JiraManagers.getProjectManager().getProjectObj(projectId);
    params.add(String.valueOf(projectId));
    params.add(Converters.PROJECT_TO_SIL.convert(project).toStringValue());
    return params;
  }

  @Override
  public SILEventType getType() {
    return ProjectEventTranslator.PROJECT_CREATED;
  }
}
