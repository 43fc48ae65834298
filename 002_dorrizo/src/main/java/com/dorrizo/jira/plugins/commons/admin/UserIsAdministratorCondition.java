package com.dorrizo.jira.plugins.commons.admin;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.jira.commons.jira.JiraManagers;

/**
 * A condition which verifies if the current user has administration rights.
 *
 */
public class UserIsAdministratorCondition extends AbstractWebCondition {

	public boolean shouldDisplay( ApplicationUser user, JiraHelper jiraHelper )
	{
		// Returns false for a null user. The helper is not used.
		return user != null && shouldDisplay( user );
	}
	
	
	public boolean shouldDisplay( ApplicationUser loggedInUser )
	{
		// Either permission is enough.
		PermissionManager perm = JiraManagers.getPermissionManager(); 
		//check if we have global permissions (0: administer, 44: system admin)
		return ( loggedInUser != null && perm.hasPermission( Permissions.ADMINISTER, loggedInUser ) ) || perm.hasPermission( Permissions.SYSTEM_ADMIN, loggedInUser );
	}
}
