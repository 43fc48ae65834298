/*
 * Display condition that widens the administrator check: it passes for any user who passes
 * UserIsAdministratorCondition or whom UserHelper reports as a project manager.
 */
package com.dorrizo.jira.plugins.commons.admin;

import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.jira.commons.jira.user.UserHelper;

public class UserIsAdminOrPMCondition extends UserIsAdministratorCondition {

	/**
	 * @see com.dorrizo.jira.plugins.commons.admin.UserIsAdministratorCondition#shouldDisplay(com.atlassian.jira.user.ApplicationUser)
	 */
	@Override
	public boolean shouldDisplay( ApplicationUser loggedInUser )
	{
		return super.shouldDisplay( loggedInUser ) || UserHelper.isProjectManager( loggedInUser );
	}
}
