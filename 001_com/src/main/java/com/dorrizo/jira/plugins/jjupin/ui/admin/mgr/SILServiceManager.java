/*
 * Supplies the SIL service admin page with a sorted set of all users and with absolute URLs to the
 * keditor resource folders "admresources/" and "codemirror/". Users are sorted the same way as on
 * the listener page, by case-insensitive display name and then by key.
 */
package com.dorrizo.jira.plugins.jjupin.ui.admin.mgr;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfigurationService;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.jira.plugins.commons.admin.GeneralParameters;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class SILServiceManager extends GeneralParameters {

    private static final long serialVersionUID = 1L;
    private WebResourceUrlProvider urlProvider;
    
	public SILServiceManager(PluginConfigurationService pcService, WebResourceUrlProvider  urlprovider) {
    	super(pcService);
    	this.urlProvider = urlprovider;
    }

    
	/**
	 * Sorted by lower-cased display name. Users whose names match ignoring case are ordered by
	 * user key.
	 */
	public Set<ApplicationUser> getAllUsers() {
		// Sorting happens as users are inserted, so the set is already in order when returned. Two
		// users who differ only in the case of their display name are both kept because the key
		// breaks the tie.
		TreeSet<ApplicationUser> users = new TreeSet<ApplicationUser>(new Comparator<ApplicationUser>() {
			@Override
			public int compare(ApplicationUser o1, ApplicationUser o2) {
				int byName = o1.getDisplayName().toLowerCase().compareTo(o2.getDisplayName().toLowerCase());
				return byName != 0 ? byName : o1.getKey().compareTo(o2.getKey());
			}
		});
		users.addAll(UserHelper.getAllUsers());
		return users;
	}

	
	public String getFilemanager() {
		return this.urlProvider.getStaticPluginResourceUrl("com.dorrizo.jira.plugins.jjupin:keditor",
				"admresources/", UrlMode.ABSOLUTE);
	}

	/**
	 * Same web resource as getFilemanager, but pointing at the editor's "codemirror/" folder.
	 */
	public String getEditorpath() {
		return this.urlProvider.getStaticPluginResourceUrl("com.dorrizo.jira.plugins.jjupin:keditor",
				"codemirror/", UrlMode.ABSOLUTE);
	}
}
