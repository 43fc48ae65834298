/*
 * Answers usage queries for a script file and refreshes by delegating both calls to the shared
 * SilUsageHelper instance.
 */
package com.dorrizo.jira.plugins.jjupin.usage;

import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.commons.usage.UsageProvider;
import com.dorrizo.jira.plugins.jjupin.sil.usage.SilUsageHelper;

import java.io.File;
import java.util.Set;

public class JJupinIncludedUsageProvider implements UsageProvider {
    @Override
    public Set<Usage> getUsage(File file) {
        return SilUsageHelper.getInstance().getIncludedSilUsage(file);
    }

    /**
     * Refreshing affects every user of the SilUsageHelper singleton, not just this provider.
     */
    public void refresh() {
        SilUsageHelper.getInstance().refresh();
    }
}
