/*
 * Serves the live validator admin page. It lists every stored LiveFieldsConfiguration along with
 * the projects and project categories to pick from, and it builds the URL of the editor's static
 * resources. VelocityHelper answers per-configuration questions by passing the configuration id to
 * LiveFieldsAccessor. checkPermissions redirects anyone who fails UserIsAdministratorCondition.
 */
package com.dorrizo.jira.plugins.jjupin.ui.admin.mgr;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.plugins.commons.admin.UserIsAdministratorCondition;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsAccessor;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsConfiguration;
import com.dorrizo.sil.lang.SILException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import webwork.action.ActionContext;

public class LiveValidatorConfigs extends JiraWebActionSupport {

	private static final long serialVersionUID = 1L;
	private WebResourceUrlProvider urlProvider;
	/**
	 * Created once per action and exposed through getVelocityHelper, so the page can look up the
	 * assigned projects for each configuration it lists.
	 */
	private final VelocityHelper velocityHelper;

	public LiveValidatorConfigs(WebResourceUrlProvider urlProvider) {
		this.urlProvider = urlProvider;
		this.velocityHelper = new VelocityHelper();
	}

	public List<LiveFieldsConfiguration> getAllConfigs() {
		return LiveFieldsAccessor.getInstance().getAllConfigurations();
	}

	public List<Project> getAllProjects() {
		return JiraManagers.getProjectManager().getProjectObjects();
	}

	public Collection<ProjectCategory> getAllProjectCategories() {
		return JiraManagers.getProjectManager().getAllProjectCategories();
	}

	/**
	 * Builds an absolute URL to the "admresources/" folder of the keditor web resource in this
	 * plugin.
	 */
	public String getFilemanager() {
		return this.urlProvider.getStaticPluginResourceUrl("com.dorrizo.jira.plugins.jjupin:keditor",
				"admresources/", UrlMode.ABSOLUTE);
	}

	/**
	 * Redirects users who are not administrators.
	 * 
	 * @return an empty string
	 */
	public String checkPermissions() {
		// The condition is checked against the currently logged-in user, so a user who is not
		// logged in is judged the same way.
		if (!new UserIsAdministratorCondition().shouldDisplay(getLoggedInApplicationUser())) {
			try {
				// The redirect target is built from the request's context path, so it still works
				// when the application runs under a sub-path.
				ActionContext.getResponse().sendRedirect(
						ActionContext.getRequest().getContextPath() + "/secure/KRedirectParameters.jspa");
			} catch (IOException e) {
				String msg = "Error occured while redirecting to Dashboard";
				// An IOException is wrapped in an unchecked SILException, so the caller gets an
				// exception instead of the empty string.
				throw new SILException(msg, e);
			}
		}
		// The method returns "" in every case, including after a redirect has been sent.
		return "";
	}

	public VelocityHelper getVelocityHelper() {
		return velocityHelper;
	}

	/**
	 * As an inner class it holds a reference to the enclosing action. Each method reads the
	 * configuration's id, so a null configuration throws.
	 */
	public class VelocityHelper {

		public List<String> getAllProjects(LiveFieldsConfiguration config) {
			return LiveFieldsAccessor.getInstance().getProjects(config.getId());
		}

		public List<ProjectCategory> getAllProjectCategories(LiveFieldsConfiguration config) {
			return LiveFieldsAccessor.getInstance().getProjectCategories(config.getId());

		}
	}

}
