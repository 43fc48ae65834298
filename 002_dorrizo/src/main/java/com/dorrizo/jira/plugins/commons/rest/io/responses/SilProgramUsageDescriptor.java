/*
 * Flattens one Usage record into plain fields for XML output, describing where a SIL program is
 * attached: workflow and transition, program type, user and group, service and listener settings,
 * and a configuration name. The Usage constructor copies what is present and turns a missing
 * workflow, transition or type into null. The no-argument constructor leaves every field null and
 * serves as an empty placeholder.
 */
package com.dorrizo.jira.plugins.commons.rest.io.responses;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.plugins.commons.rest.utils.SilProgramType;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "WorkflowUsageDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class SilProgramUsageDescriptor {

  /**
   * Milliseconds per minute, used to turn the usage time into minutes.
   */
  private static final int SIXTY_SECONDS = 60000;

  @XmlElement
  public String workflow;

  @XmlElement
  public String transition;

  @XmlElement
  public String user;

  @XmlElement
  public String group;

  @XmlElement
  public String name;

  @XmlElement
  public String description;

  @XmlElement
  public String serviceUser;

  @XmlElement
  public String type;

  /**
   * Delay in whole minutes, or null when the usage time is zero.
   */
  @XmlElement
  public Long delay;

  @XmlElement
  public String listenerUser;

  @XmlElement
  public String event;

  @XmlElement
  public String lfConfig;

  @Deprecated
  public SilProgramUsageDescriptor(Usage e) {
    this.workflow = e.getWf() != null ? computeWfName(e.getWf()) : null;
    this.transition = e.getAd() != null ? e.getAd().getName() : null;
    this.type = e.getType() != null ? translateType(e.getType()) : null;
    this.description = e.getDescription();
    this.group = e.getGroup();
    this.name = e.getName();
    this.serviceUser = e.getServiceUser();
    this.user = e.getUser();
    // Integer division truncates, e.g. 150000 ms gives 2 and 59999 ms gives 0, while an exact 0
    // gives null rather than 0.
    this.delay = e.getTime() != 0 ? e.getTime() / SIXTY_SECONDS : null;
    this.event = e.getEventName();
    // The listener user is filled only for event-driven usages and falls back to the text "Calling
    // User"; without an event it stays null.
    if (this.event != null) {
      this.listenerUser = e.getListenerUser() != null ? e.getListenerUser() : "Calling User";
    }
    this.lfConfig = e.getConfigName();
  }

  public SilProgramUsageDescriptor() {
  }

  /**
   * Maps each program type to a display label; any constant not listed gives "N/A".
   */
  private String translateType(SilProgramType type) {
    switch (type) {
      case SIL_CONDITION:
        return "Condition";
      case SIL_POST_FUNCTION:
        return "Post Function";
      case SIL_VALIDATOR:
        return "Validator";
      case SIL_GADGET:
        return "Gadget";
      case SIL_SERVICE:
        return "Service";
      case SIL_LISTENER:
        return "Listener";
      case SIL_LIVE_FIELDS_CONFIG:
        return "Live Validator";
      case CF_CONFIG:
        return "CF Configuration";
      default:
        return "N/A";
    }
  }

  /**
   * Uses the workflow name, with " (Draft)" appended for a draft, e.g. "Main" becomes "Main
   * (Draft)".
   */
  private String computeWfName(JiraWorkflow wf) {
    StringBuilder sb = new StringBuilder();

    sb.append(wf.getName());
    if (wf.isDraftWorkflow()) {
      sb.append(" (Draft)");
    }

    return sb.toString();
  }
}
