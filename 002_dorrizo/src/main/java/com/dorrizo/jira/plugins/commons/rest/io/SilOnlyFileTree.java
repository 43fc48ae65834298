package com.dorrizo.jira.plugins.commons.rest.io;

import java.util.ArrayList;
import java.util.List;

public class SilOnlyFileTree extends FileTreeDecorator {


    public SilOnlyFileTree(FileTree tree) {
        super(tree);
    }


    @Override
    public FileDescriptor getTree(String path) {
        return new SilOnlyFileDescriptor(tree.getTree(path));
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
