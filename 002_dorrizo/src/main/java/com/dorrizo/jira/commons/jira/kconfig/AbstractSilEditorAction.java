package com.dorrizo.jira.commons.jira.kconfig;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AbstractSilEditorAction
 */
public abstract class AbstractSilEditorAction extends JiraWebActionSupport {

  protected WebResourceUrlProvider urlProvider;
  protected String silscript;
  private static final Log LOG = LogFactory.getLog(AbstractSilEditorAction.class);

  /**
   * Default constructor
   * 
   * @param urlProvider
   */
  public AbstractSilEditorAction(WebResourceUrlProvider urlProvider) {
    this.urlProvider = urlProvider;
  }

  /**
   * getAceEditorpath
   * 
   * @return the path for retrieving the ACE editor from the absolute URL
   */
  public String getAceEditorpath() {
    // UrlMode.ABSOLUTE yields a full URL rather than a relative path.
    return urlProvider.getStaticPluginResourceUrl("com.dorrizo.jira.plugins.commons:ace-sil-editor", "aceforsil/", UrlMode.ABSOLUTE);
  }

  /**
   * getRoutines
   * 
   * @return a set of all routines
   */
  public Set<String> getRoutines() {
    return IssueUtils.getRoutinesDefinitions();
  }

  /**
   * getVariables
   * 
   * @return a set of all variables
   */
  public Set<String> getVariables() {
    return IssueUtils.getStandardVariables();
  }

  /**
   * @return the silscript
   */
  public String getSilscript() {
    return silscript;
  }

  /**
   * @param silscript the silscript to set
   */
  public void setSilscript(String silscript) {
    this.silscript = silscript;
  }

  /**
   * @return - a suitable replacement for the given error
   * @param errorMsg
   */
  protected final String escapeError(String errorMsg) {
    // When StringUtils.trim gives null, an empty string is returned and no escaping happens.
    if (StringUtils.trim(errorMsg) == null) {
      return "";
    }
    // Quotes become entities and line breaks become spaces, so the message stays on one line. For
    // example, say "hi" followed by a newline and now becomes say &quot;hi&quot; now. A \r\n pair
    // becomes two spaces.
    String ret = errorMsg.replace("\"", "&quot;");
    ret = ret.replace("'", "&#39;");
    ret = ret.replace("\r", " ");
    ret = ret.replace("\n", " ");
    return ret;
  }
}
