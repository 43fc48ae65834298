/*
 * Narrows a descriptor's children to directories and files whose name ends in ".sil", wrapping
 * each kept child so the filter recurses. Directories are kept even when they hold no .sil files.
 */
package com.dorrizo.jira.plugins.commons.rest.io;

import java.util.ArrayList;
import java.util.List;

public class SilOnlyFileDescriptor extends FileDescriptorDecorator {

    public SilOnlyFileDescriptor(FileDescriptor fd) {
        super(fd);

    }

    @Override
    public List<FileDescriptor> getChildren() {
        List<FileDescriptor> children = this.fd.getChildren();
        if (children == null) {
            return null;
        }
        List<FileDescriptor> ret = new ArrayList<FileDescriptor>();
        for (FileDescriptor fd:children) {
            if (fd.isDirectory())
                ret.add(new SilOnlyFileDescriptor(fd));
            else if (fd.getFilename() == null)
                continue;
            else if (fd.getFilename().endsWith(".sil"))
                ret.add(new SilOnlyFileDescriptor(fd));
        }
        return ret;
    }

}
