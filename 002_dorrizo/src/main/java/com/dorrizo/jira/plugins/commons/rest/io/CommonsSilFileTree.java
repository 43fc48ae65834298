/*
 * Supplies a single root, client name "silprograms", over the actual SIL home directory, and
 * inherits every tree operation from AbstractFileTree. With no properties file set, refresh loads
 * only this root when the tree is first read.
 */
package com.dorrizo.jira.plugins.commons.rest.io;

import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.commons.usage.Usage;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * Root tree for SIL programs.
 */
public class CommonsSilFileTree extends AbstractFileTree implements SilFileTree {
	/**
	 * Client paths into this tree begin with this name, as in "silprograms/lib/a.sil".
	 */
	public static final String SIL_PROGRAMS = "silprograms";

	@Override
	protected void addKnownRoots() {
		roots.add(new StandardFileDescriptor(JiraEnvUtils.getActualSilHome(), SIL_PROGRAMS));
	}


	@Override
	public Map<File, Set<Usage>> getAllSils() {
		return null;
	}

	@Override
	public Set<Usage> getSilUsage(File file) {
		return null;
	}

	@Override
	public Set<Usage> getIncludedSilUsage(File file) {
		return null;
	}
	
	@Override
	public void doCleanUp() {
	}
}
