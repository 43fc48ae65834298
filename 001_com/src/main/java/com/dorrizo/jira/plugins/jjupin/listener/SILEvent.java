package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.jira.issue.MutableIssue;

import java.util.List;

public interface SILEvent {

  /**
   * May be null for events that concern no issue, such as project or version events.
   */
  public MutableIssue getIssue();

  /**
   * Additional event data.
   *
   * @return List of additional parameters (String) given to the event or null.
   */
  public List<String> getAdditionalParams();

  /**
   * May be null when the source event type was not recognised.
   */
  public SILEventType getType();

}
