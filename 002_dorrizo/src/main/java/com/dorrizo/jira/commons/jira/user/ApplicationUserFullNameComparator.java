/*
 * Orders users by display name through String.compareTo, so the order is case-sensitive and a null
 * user or display name throws.
 */
package com.dorrizo.jira.commons.jira.user;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Comparator;

public class ApplicationUserFullNameComparator implements Comparator<ApplicationUser> {
	
	
	@Override
	public int compare(ApplicationUser o1, ApplicationUser o2) {
		
		return o1.getDisplayName().compareTo(o2.getDisplayName());
	}

}
