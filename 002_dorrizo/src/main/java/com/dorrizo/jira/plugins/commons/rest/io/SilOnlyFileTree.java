/*
 * Wraps the descriptors returned by both getTree calls in SilOnlyFileDescriptor, so browsing shows
 * only directories and .sil files. All other calls pass through unchanged, and getNodeByFile
 * returns unfiltered descriptors.
 */
package com.dorrizo.jira.plugins.commons.rest.io;

import java.util.ArrayList;
import java.util.List;

public class SilOnlyFileTree extends FileTreeDecorator {


    public SilOnlyFileTree(FileTree tree) {
        super(tree);
    }


    @Override
    public FileDescriptor getTree(String path) {
        FileDescriptor fd = tree.getTree(path);
        // Keeps null for a path that was not found, instead of wrapping it.
        return fd == null ? null : new SilOnlyFileDescriptor(fd);
    }

    @Override
    public List<FileDescriptor> getTree() {
        List<FileDescriptor> ret = new ArrayList<FileDescriptor>();
        for (FileDescriptor fd : tree.getTree()) {
            ret.add(new SilOnlyFileDescriptor(fd));
        }
        return ret;
    }
}
