package com.dorrizo.jira.plugins.jjupin.ui.rest.admin;

import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;

/**
 * 	SIL file tree that is able to switch between hiding and showing SIL scripts that are not in use.
 */
public class DualStateSilFileTree extends SilFileTreeDecorator {

	private SilFileTree showUnused;
	private SilFileTree hideUnused;

	/**
	 * Starts in show-unused mode, since the decorator is built around the plain tree.
	 */
	public DualStateSilFileTree(SilFileTree tree) {
		super(tree);
		showUnused = tree;
		// Both views wrap the same underlying tree. Switching only changes which one receives the
		// calls.
		hideUnused = new HideUnusedSilFileTree(tree);
	}
	
	/**
	 * Choose to hide or show the scripts not in use.
	 */
	public void setShowUnused(boolean showUnused) {
		this.tree = showUnused ? this.showUnused : hideUnused;
	}
	
}
