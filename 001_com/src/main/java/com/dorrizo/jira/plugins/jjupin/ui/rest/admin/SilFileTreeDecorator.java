/*
 * Wraps another SIL file tree and forwards every operation declared here to it unchanged, so a
 * subclass only overrides the calls it wants to alter. HideUnusedSilFileTree, for example,
 * overrides both getTree methods to wrap each result in a HideUnusedFileDescriptor and inherits
 * the rest. Each call goes straight to the delegate with its arguments as given, so no state is
 * kept here besides the delegate reference.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.admin;

import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SilFileTreeDecorator extends DefaultSilFileTree {
	/**
	 * Protected so subclasses can read the unwrapped data directly, as HideUnusedSilFileTree does
	 * with tree.getAllSils() and tree.getTree().
	 */
	protected SilFileTree tree;
	
	/**
	 * The delegate is stored without a check; a null tree only fails, with a NullPointerException,
	 * at the first forwarded call.
	 */
	public SilFileTreeDecorator(SilFileTree tree) {
		this.tree = tree;
	}
	
	public FileDescriptor makeFile(String path) {
		return tree.makeFile(path);
	}
	
	public FileDescriptor makeFile(String path, String text) {
		return tree.makeFile(path, text);
	}
	
	public FileDescriptor makeDirs(String path) {
		return tree.makeDirs(path);
	}
	
	public FileDescriptor makeDirs(FileDescriptor start, String remaining) {
		return tree.makeDirs(start, remaining);
	}
	
	public Set<Usage> getSilUsage(File f) {
		return tree.getSilUsage(f);
	}

	public Map<File, Set<Usage>> getAllSils() {
		return tree.getAllSils();
	}

	public boolean delete(FileDescriptor fd) {
		return tree.delete(fd);
	}

	public boolean delete(String path) {
		return tree.delete(path);
	}

	/**
	 * Passing cleanup through lets the wrapped tree release whatever it holds; a decorator adds
	 * nothing of its own to clean.
	 */
	public void doCleanUp() {
		tree.doCleanUp();
	}

	public FileDescriptor rename(String path, String newName) {
		return tree.rename(path, newName);
	}
	
	public FileDescriptor saveFile(String path, String text, long timestamp) {
		return tree.saveFile(path, text, timestamp);
	}
	
	public FileDescriptor saveFile(FileDescriptor fd, String text, long timestamp) {
		return tree.saveFile(fd, text, timestamp);
	}
	
	public FileDescriptor getNodeByFile(File f) {
		return tree.getNodeByFile(f);
	}
	
	public FileDescriptor getTree(String path) {
		return tree.getTree(path);
	}

	public List<FileDescriptor> getTree() {
		return tree.getTree();
	}
	
	/**
	 * After the delegate rebuilds, decorators that compute from delegate data on every call see
	 * the new state at once.
	 */
	public void refresh() {
		tree.refresh();
	}

	public Set<Usage> getIncludedSilUsage(File file) {
		return tree.getIncludedSilUsage(file);
	}
	
}
