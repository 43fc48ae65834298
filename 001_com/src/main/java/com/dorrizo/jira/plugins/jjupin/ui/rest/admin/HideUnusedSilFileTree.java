package com.dorrizo.jira.plugins.jjupin.ui.rest.admin;

import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.HideUnusedFileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HideUnusedSilFileTree extends SilFileTreeDecorator {
	
	public HideUnusedSilFileTree(SilFileTree tree) { super(tree); }
	
	/**
	 * Collects the absolute path of every sil and of each ancestor directory up to the filesystem
	 * root, so a directory counts as used when any sil lies below it. For example, /a/b/x.sil adds
	 * /a/b/x.sil, /a/b, /a and /.
	 */
	private Set<String> calculateUsedPaths(Set<File> sils) {
		Set<String> ret = new HashSet<String>();
		for (File f : sils) {
			File parent = f;
			while (parent != null) {
				ret.add(parent.getAbsolutePath());
				parent = parent.getParentFile();
			}
		}
		return ret;
	}
	
	/**
	 * Gets the list of root directories/sils, each wrapped so that unused entries are hidden
	 * 
	 * @return the list of root directories/sils
	 */
	public List<FileDescriptor> getTree() {
		// When getAllSils returns null, the used-path set stays empty.
		Set<String> usedPaths = tree.getAllSils() != null ? calculateUsedPaths(tree.getAllSils().keySet()) : new HashSet<String>();
		
		List<FileDescriptor> ret = new ArrayList<FileDescriptor>();
		for (FileDescriptor fd : tree.getTree()) {
			ret.add(new HideUnusedFileDescriptor(usedPaths, fd));
		}
		
		return ret;
	}
	
	/**
	 * Gets the tree descriptor for the file/directory at the specified path
	 * 
	 * @param path
	 * @return the filtered {@link FileDescriptor}
	 */
	public FileDescriptor getTree(String path) {
		// Recomputed on every call rather than cached, so it reflects the wrapped tree's usage
		// data at call time.
		Set<String> usedPaths = tree.getAllSils() != null ? calculateUsedPaths(tree.getAllSils().keySet()) : new HashSet<String>();
		
		FileDescriptor fd = tree.getTree(path);
		return fd == null ? null : new HideUnusedFileDescriptor(usedPaths, fd);
	}	
}
