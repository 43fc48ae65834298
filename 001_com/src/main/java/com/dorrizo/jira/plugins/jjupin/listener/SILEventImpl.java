/*
 * Plain holder for an issue, additional parameters and event type as passed in; any of them may be
 * null, and the list reference is stored and returned without copying.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.jira.issue.MutableIssue;

import java.util.List;

public class SILEventImpl implements SILEvent {

  MutableIssue issue;
  List<String> additionalParams;
  SILEventType type;

  public SILEventImpl(MutableIssue issue, List<String> additionalParams, SILEventType type) {
    this.issue = issue;
    this.additionalParams = additionalParams;
    this.type = type;
  }

  @Override
  public MutableIssue getIssue() {
    return issue;
  }

  @Override
  public List<String> getAdditionalParams() {
    return additionalParams;
  }

  @Override
  public SILEventType getType() {
    return type;
  }
}
