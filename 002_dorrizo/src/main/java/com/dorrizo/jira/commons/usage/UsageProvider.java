/*
 * Contract for sources that report a script file's usages and can reload them.
 */
package com.dorrizo.jira.commons.usage;

import java.io.File;
import java.util.Collection;

public interface UsageProvider {

	public Collection<Usage> getUsage(File script);
	public void refresh();
}
