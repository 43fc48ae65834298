package com.dorrizo.jira.plugins.jjupin.ui.rest.admin;

import com.dorrizo.jira.commons.threading.tree.FileContentTree;
import com.dorrizo.jira.commons.threading.tree.FileTreeDataNode;
import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileTree;
import com.dorrizo.jira.plugins.commons.rest.io.FileTreeAdapter;
import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;
import com.dorrizo.jira.plugins.jjupin.sil.usage.SilUsageHelper;
import com.dorrizo.sil.config.SilConfigurationProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exposes the sil content tree through the FileTree operations, forwarding each one to an adapter
 * rebuilt by refresh. Usage queries go to the SilUsageHelper singleton instead.
 */
public class SilContentFileTree implements SilFileTree {
	private FileTree tree;
	
	/**
	 * The tree is built during construction, so the tree field is set before any forwarded call.
	 */
	public SilContentFileTree() {
		refresh();
	}
	
	/**
	 * Makes a file at the specified path
	 * 
	 * @param path
	 * @return the created file descriptor
	 */
	public FileDescriptor makeFile(String path) {
		return tree.makeFile(path);
	}
	
	/**
	 * Makes a file at the specified path
	 * 
	 * @param path
	 * @param text The contents of the file
	 * @return the created file descriptor
	 */
	public FileDescriptor makeFile(String path, String text) {
		return tree.makeFile(path, text);
	}
	
	public FileDescriptor makeDirs(String path) {
		return tree.makeDirs(path);
	}
	
	public FileDescriptor makeDirs(FileDescriptor start, String remaining) {
		return tree.makeDirs(start, remaining);
	}
	
	public boolean delete(String path) {
		return tree.delete(path);
	}
	
	public boolean delete(FileDescriptor fd) {
		return tree.delete(fd);
	}
	
	public FileDescriptor rename(String path, String newName) {
		return tree.rename(path, newName);
	}
	
	public FileDescriptor getTree(String path) {
		return tree.getTree(path);
	}
	
	public List<FileDescriptor> getTree() {
		return tree.getTree();
	}
	
	/**
	 * Saves a sil
	 * 
	 * @param path
	 * @param text
	 * @param timestamp The timestamp of the sil
	 * @return the modified <code>FileDescriptor</code>
	 */
	public FileDescriptor saveFile(String path, String text, long timestamp) {
		return tree.saveFile(path, text, timestamp);
	}
	
	/**
	 * Saves a sil
	 * 
	 * @param fd The file descriptor
	 * @param text
	 * @param timestamp 
	 * @return the updated filedescriptor
	 */
	public FileDescriptor saveFile(FileDescriptor fd, String text, long timestamp) {
		return tree.saveFile(fd, text, timestamp);
	}
	
	/**
	 * Gets the node from a specified file
	 * 
	 * @param f The file
	 * @return the corresponding file node
	 */
	public FileDescriptor getNodeByFile(File f) {
		return tree.getNodeByFile(f);
	}
	
	/**
	 * Rebuilds the whole tree and replaces the field. The usage helper is refreshed before its
	 * roots are read.
	 */
	public void refresh() {
		SilUsageHelper.getInstance().refresh();
		
		Set<File> files = SilUsageHelper.getInstance().calculateRoots();
		
		List<FileTreeDataNode> roots = new ArrayList<>();
		// A null root set leaves the sil home, added below, as the only root.
		if (files != null) for (File file: files) {
			roots.add(new FileTreeDataNode(file, file.isDirectory()));
		}
		
		FileContentTree silTree = new FileContentTree(null, roots);
		File silHome = SilConfigurationProvider.getSilHomeDirectory();
		// The sil home is added as an extra root only when no node for its absolute path is
		// already present, which keeps it from appearing twice.
		FileTreeDataNode silHomeData = (FileTreeDataNode) silTree.getNodeData(silHome.getAbsolutePath());
		if (silHomeData == null) {
			silTree.addRootData(new FileTreeDataNode(silHome, silHome.isDirectory()));
		}
		
		// The field is assigned only after the new tree, including the sil home root, is fully
		// built.
		tree = new FileTreeAdapter(silTree);
	}

	@Override
	public Set<Usage> getSilUsage(File f) {
		return SilUsageHelper.getInstance().getSilUsage(f);
	}

	@Override
	public Map<File, Set<Usage>> getAllSils() {
		return SilUsageHelper.getInstance().getAllSils();
	}

	@Override
	public void doCleanUp() {
		// NOTE: Content data does not need clean up
	}

	@Override
	public Set<Usage> getIncludedSilUsage(File file) {
		return SilUsageHelper.getInstance().getIncludedSilUsage(file);
	}
}
