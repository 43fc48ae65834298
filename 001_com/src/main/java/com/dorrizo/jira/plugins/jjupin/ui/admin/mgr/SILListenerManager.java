/*
 * Supplies the data for the SIL listener admin page. This covers a sorted set of all users, the
 * SIL event types from SILEventService, the absolute URLs of the editor's admin resources and its
 * CodeMirror folder, and the standard variable and routine names from IssueUtils. It also reports
 * the listener state from SilListenerController. Every value is fetched again on each call, and
 * nothing is cached in the action.
 */
package com.dorrizo.jira.plugins.jjupin.ui.admin.mgr;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfigurationService;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;
import com.dorrizo.jira.plugins.commons.admin.GeneralParameters;
import com.dorrizo.jira.plugins.jjupin.listener.SILEventService;
import com.dorrizo.jira.plugins.jjupin.listener.SILEventType;
import com.dorrizo.jira.plugins.jjupin.listener.SilListenerController;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * SilListener Manager
 */
public class SILListenerManager extends GeneralParameters {

	private static final long serialVersionUID = 5075578924078730090L;
	private WebResourceUrlProvider urlProvider;
	private SILEventService silEventService;
	private SilListenerController listenerController;

	public SILListenerManager(PluginConfigurationService pcService, WebResourceUrlProvider urlProvider, SILEventService silEventService, SilListenerController listenerController) {
		super(pcService);
		this.urlProvider = urlProvider;
		this.silEventService = silEventService;
		this.listenerController = listenerController;
	}

 
	
	/**
	 * Users are sorted by lower-cased display name. Users whose display names match ignoring case
	 * are ordered by user key, so none of them is dropped.
	 */
	public Set<ApplicationUser>  getAllUsers() {
		// A TreeSet keeps only one of any two elements that compare as 0. For example, "Ann" and
		// "ann" tie on name, so their keys decide the order. Only two users with the same key
		// would collapse into one.
		TreeSet<ApplicationUser> users = new TreeSet<ApplicationUser>(new Comparator<ApplicationUser>() {
			@Override
			public int compare(ApplicationUser o1, ApplicationUser o2) {
				// A user with a null display name or key would make this comparison throw.
				int c = o1.getDisplayName().toLowerCase().compareTo(o2.getDisplayName().toLowerCase());
				return c != 0 ? c : o1.getKey().compareTo(o2.getKey());
			}} );
		users.addAll(UserHelper.getAllUsers());
		return users;
	}

	public Collection<SILEventType> getEventTypes() {
		return silEventService.getAllSilEventTypes();
	}

	public String getFilemanager() {
		return this.urlProvider.getStaticPluginResourceUrl("com.dorrizo.jira.plugins.jjupin:keditor",
				"admresources/", UrlMode.ABSOLUTE);
	}

	/**
	 * Same plugin resource as getFilemanager, but pointing at the "codemirror/" folder.
	 */
	public String getEditorpath() {
		return this.urlProvider.getStaticPluginResourceUrl("com.dorrizo.jira.plugins.jjupin:keditor",
				"codemirror/", UrlMode.ABSOLUTE);
	}

	/**
	 * These are the standard variable names offered while the script is being edited. getRoutines
	 * below supplies the routine definitions in the same way.
	 */
	public Set<String> getVariables() {
		return IssueUtils.getStandardVariables();
	}

	public Set<String> getRoutines() {
		return IssueUtils.getRoutinesDefinitions();
	}

	/**
	 * @return whether or not the listener is activated
	 */
	public boolean isEnabled() {
		return listenerController.isEnabled();
	}

}
