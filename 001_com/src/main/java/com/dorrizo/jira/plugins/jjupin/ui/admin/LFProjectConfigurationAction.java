/*
 * Web action that assigns a live-fields configuration to a single project, refusing when the
 * project's category already has its own configuration. The setters receive projectKey and config;
 * doExecute looks up the configuration by numeric id and checks the category before assigning. The
 * getters give the page all configurations and the project's current one.
 */
package com.dorrizo.jira.plugins.jjupin.ui.admin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.projectconfig.util.ServletRequestProjectConfigRequestCache;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsAccessor;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsConfiguration;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class LFProjectConfigurationAction extends JiraWebActionSupport {
  private static final long serialVersionUID = 1L;

  private String projectKey;

  private Project project;

  private String config;

  public LFProjectConfigurationAction(WebResourceManager webResourceManager) {
    // Requests the project-config web resource at construction, so it is included on the page this
    // action renders.
    webResourceManager.requireResource("com.atlassian.jira.jira-project-config-plugin:project-config-global");
  }

  @Override
  public String doExecute() throws Exception {
    // config must hold a decimal long; a null or non-numeric value throws NumberFormatException
    // before any lookup.
    final long configId = Long.valueOf(this.config);
    final LiveFieldsConfiguration lfconfig = LiveFieldsAccessor.getInstance().getConfiguration(configId);
    final ProjectCategory category = LiveFieldsAccessor.getInstance().getCategoryForProject(this.projectKey);
    // A category association takes precedence: if the project's category has any configuration,
    // even the one requested, the action returns input with an error and assigns nothing.
    if (category != null) {
      final LiveFieldsConfiguration catConfig = LiveFieldsAccessor.getInstance().getCategoryConfiguration(category.getId());
      if (catConfig != null) {
        final String msg = String.format("Cannot associate project '%s' to configuration '%s', as it is already associated to configuration '%s' by project category '%s'.",
          this.projectKey, lfconfig.getName(), catConfig.getName(), category.getName());
        addErrorMessage(msg);
        return "input";
      }
    }
    LiveFieldsAccessor.getInstance().assignProjectConfiguration(this.projectKey, lfconfig);
    return super.doExecute();
  }

  public Project getProject() {
    if (project == null) {
      project = getProjectManager().getProjectObjByKey(projectKey);
    }
    return project;
  }

  public String getProjectKey() {
    return projectKey;
  }

  public void setProjectKey(final String projectKey) {
    this.projectKey = projectKey;
    // Stores the project as a request attribute named after the cache class plus ":project", so
    // project-config code reading that cache sees this project; skipped when no request is bound
    // to the thread.
    final HttpServletRequest request = ExecutingHttpRequest.get();
    if (request != null) {
      request.setAttribute(ServletRequestProjectConfigRequestCache.class.getName() + ":project", getProject());
    }
  }

  public List<LiveFieldsConfiguration> getAllConfigs() {
    return LiveFieldsAccessor.getInstance().getAllConfigurations();
  }

  public LiveFieldsConfiguration getProjectConfig() {
    return LiveFieldsAccessor.getInstance().getProjectConfiguration(this.projectKey);
  }

  public String getConfig() {
    return this.config;
  }

  public void setConfig( String config ) {
    this.config = config;
  }
}
