/*
 * Narrows a descriptor's children to those whose absolute path is in a set of used paths. Each
 * kept child is wrapped with the same set, so the filter applies at every depth.
 */
package com.dorrizo.jira.plugins.commons.rest.io;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HideUnusedFileDescriptor extends FileDescriptorDecorator {

    private Set<String> usedPaths;



    public HideUnusedFileDescriptor(Set<String> usedPaths, FileDescriptor fd) {
        super(fd);
        // A null set becomes an empty one, which hides every child.
        this.usedPaths = (usedPaths != null) ? usedPaths : new HashSet<String>();

    }

    @Override
    public List<FileDescriptor> getChildren() {
        List<FileDescriptor> children = this.fd.getChildren();
        if (children == null) {
            return null;
        }
        List<FileDescriptor> ret = new ArrayList<FileDescriptor>();
        for (FileDescriptor fd:children) {
            // A child with no file cannot be matched against the set, so it is dropped.
            if (fd.getFile() == null)
                continue;
            if (usedPaths.contains(fd.getFile().getAbsolutePath()))
                ret.add(new HideUnusedFileDescriptor(usedPaths, fd));
        }
        return ret;
    }

}
