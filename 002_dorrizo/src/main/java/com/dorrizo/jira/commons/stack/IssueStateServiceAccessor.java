/*
 * Hands out one shared IssueStateOfbizImpl on the default delegator, created on the first call;
 * the volatile field and the double-checked lock make concurrent first callers build it only once.
 */
package com.dorrizo.jira.commons.stack;

import com.dorrizo.jira.commons.stack.ofbiz.IssueStateOfbizImpl;

public class IssueStateServiceAccessor {

	private static volatile IssueStateService service;

	private IssueStateServiceAccessor() {

	}

	public static IssueStateService getService() {
		if (service == null) {
			synchronized (IssueStateServiceAccessor.class) {
				if (service == null) {
					service = new IssueStateOfbizImpl();
				}
			}
		}
		return service;
	}

}
