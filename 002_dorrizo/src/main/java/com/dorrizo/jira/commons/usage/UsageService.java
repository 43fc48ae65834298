/*
 * A usage provider that also accepts and drops other providers at runtime.
 */
package com.dorrizo.jira.commons.usage;

public interface UsageService extends UsageProvider {	
	public void addProvider(UsageProvider provider);
	public void removeProvider(UsageProvider provider);	
}
