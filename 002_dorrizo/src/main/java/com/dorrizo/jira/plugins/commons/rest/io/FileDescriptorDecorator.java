/*
 * Forwards every FileDescriptor call unchanged to a wrapped descriptor. Subclasses override only
 * the calls they alter, usually getChildren, and inherit the rest.
 */
package com.dorrizo.jira.plugins.commons.rest.io;

import java.io.File;
import java.util.List;

public class FileDescriptorDecorator implements FileDescriptor {
    protected FileDescriptor fd;

    public FileDescriptorDecorator(FileDescriptor fd) {
        // Refusing null here means every forwarding method can call fd without a null check.
        if (fd == null) throw new TreeException("Cannot decorate null File Desctiptor");
        this.fd = fd;
    }

    @Override
    public File getFile() {
        return fd.getFile();
    }

    @Override
    public List<FileDescriptor> getChildren() {
        return fd.getChildren();
    }

    @Override
    public String getFilename() {
        return fd.getFilename();
    }

    @Override
    public boolean isDirectory() {
        return fd.isDirectory();
    }

    @Override
    public String getCsName() {
        return fd.getCsName();
    }

    @Override
    public void setCsName(String csName) {
        fd.setCsName(csName);
    }

    @Override
    public String getCsPath() {
        return fd.getCsPath();
    }

    @Override
    public FileDescriptor getParent() {
        return fd.getParent();
    }

    @Override
    public void setFile(File file) {
        fd.setFile(file);

    }

    @Override
    public void expireChildren() {
        fd.expireChildren();
    }

    @Override
    public FileDescriptor getChild(File file) {
        return fd.getChild(file);
    }

    @Override
    public boolean isGenerated() {
        return fd.isGenerated();
    }

}
