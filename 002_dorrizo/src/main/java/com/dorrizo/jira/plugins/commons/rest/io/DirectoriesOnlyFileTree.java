/*
 * Wraps a FileTree so that both getTree forms hand out DirectoriesOnlyFileDescriptor wrappers,
 * hiding files from every listing. New wrappers are made on each call, and the wrapped tree's own
 * descriptors stay unchanged.
 */
package com.dorrizo.jira.plugins.commons.rest.io;

import java.util.ArrayList;
import java.util.List;

public class DirectoriesOnlyFileTree extends FileTreeDecorator {
	
	public DirectoriesOnlyFileTree(FileTree tree) {
		super(tree);
	}
	
	@Override
	public FileDescriptor getTree(String path) {
		FileDescriptor fd = tree.getTree(path);
		return fd == null ? null : new DirectoriesOnlyFileDescriptor(fd);
	}
	
	@Override
	public List<FileDescriptor> getTree() {
		List<FileDescriptor> ret = new ArrayList<FileDescriptor>();
		for (FileDescriptor fd : tree.getTree()) {
			ret.add(new DirectoriesOnlyFileDescriptor(fd));
		}
		return ret;
	}
}
