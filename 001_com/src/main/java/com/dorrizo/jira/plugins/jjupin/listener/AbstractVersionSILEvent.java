/*
 * Base for SIL events raised by JIRA version events: it keeps only the version id, reports no
 * issue, and leaves getType to subclasses.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.jira.event.project.AbstractVersionEvent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.version.Version;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.util.Converters;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractVersionSILEvent implements SILEvent {

  long versionId;

  public AbstractVersionSILEvent(AbstractVersionEvent evt) {
    this.versionId = evt.getVersionId();
  }
  
  @Override
  public MutableIssue getIssue() {
    return null;
  }

  /**
   * The version is looked up when this is called, not at construction; the list holds the id, then
   * the version converted to its SIL string form.
   */
  @Override
  public List<String> getAdditionalParams() {
    List<String> params = new LinkedList<String>();
    Version version = JiraManagers.getVersionManager().getVersion(versionId);
    params.add(String.valueOf(versionId));
    params.add(Converters.VERSION_TO_SIL.convert(version).toStringValue());
    return params;
  }

  @Override
  public String toString() {
    return "AbstractVersionSILEvent{" +
        "version=" + versionId +
        '}';
  }
}
