package com.dorrizo.jira.plugins.commons.rest.io;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.threading.tree.FileContentTree;
import com.dorrizo.jira.commons.threading.tree.FileTreeDataNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTreeAdapter implements FileTree {

    private static final Log LOG = LogFactory.getLog(FileTreeAdapter.class);
    private FileContentTree adaptee;

    public FileTreeAdapter(FileContentTree adaptee) {
        this.adaptee = adaptee;
    }

    /**
     * Creates a 0 length file at the given path
     * @param path
     */
    @Override
    public FileDescriptor makeFile(String path) {
        return makeFile(path, null);
    }

    /**
     * Creates a file at the given path and writes the text to it.
     *
     * @param path
     * @param text
     */
    @Override
    public FileDescriptor makeFile(String path, String text) {
        path = normalizePath(path);
        File f = new File(path);
        File parent = f.getParentFile();
        if (parent == null) {
            String msg = String.format("Cannot create new root file %s.", path);
            LOG.error(msg);
            throw new TreeException(msg);
        }
        FileTreeDataNode data = new FileTreeDataNode(f, false);
        adaptee.addChildNode(parent.getAbsolutePath(), data);
        if (StringUtils.trim(text) != null) {
            try {
                data.writeContent(text);
            } catch (IOException e) {
                String msg = String.format("Could not write to file %s", path);
                LOG.error(msg);
                throw new TreeException(msg);
            }
        }
        return new FileDescriptorAdapter(data, adaptee);
    }

    /**
     * Makes directories at a given path
     * @param path
     */
    @Override
    public FileDescriptor makeDirs(String path) {
        path = normalizePath(path);
        File f = new File(path);
        File parent = f.getParentFile();
        if (parent == null) {
            String msg = String.format("Cannot create new root file %s.", path);
            LOG.error(msg);
            throw new TreeException(msg);
        }
        FileTreeDataNode data = new FileTreeDataNode(f, true);
        adaptee.addChildNode(parent.getAbsolutePath(), data);
        return new FileDescriptorAdapter(data, adaptee);
    }

    /**
     * Not supported
     * @param start
     * @param remaining
     */
    @Override
    public FileDescriptor makeDirs(FileDescriptor start, String remaining) {
        return null;
    }

    /**
     * Deletes a file.
     * @param path
     */
    @Override
    public boolean delete(String path) {
        path = normalizePath(path);
        adaptee.removeNode(path);
        return true;
    }

    @Override
    public boolean delete(FileDescriptor fd) {
        return delete(fd.getFile().getAbsolutePath());
    }

    /**
     * Replaces the node data with one for the renamed file.
     * @param path
     * @param newName
     */
    @Override
    public FileDescriptor rename(String path, String newName) {
        path = normalizePath(path);
        FileTreeDataNode dn = adaptee.getNodeData(path);
        if (dn == null)
            return null;
        File f = dn.getFile();
        if (!isBareName(newName)) {
            String msg = String.format("Invalid file name %s", newName);
            LOG.error(msg);
            throw new TreeException(msg);
        }
        File newFile = new File(f.getParent(), newName);
        FileTreeDataNode newData = new FileTreeDataNode(newFile, f.isDirectory());
        adaptee.setNodeData(dn.getKey(), newData);
        return new FileDescriptorAdapter(newData, adaptee);
    }

    /**
     * Gets the file (and its descendants) rooted at a given path. Will return
     * null if the file is not found
     * @param path
     */
    @Override
    public FileDescriptor getTree(String path) {
        path = normalizePath(path);
        FileTreeDataNode nodeData = adaptee.getNodeData(path);
        return (nodeData != null) ? new FileDescriptorAdapter(nodeData, adaptee) : null;
    }

    /**
     * Gets the root nodes (and their descendants) of the tree.
     */
    @Override
    public List<FileDescriptor> getTree() {
        List<FileDescriptor> ret = new ArrayList<FileDescriptor>();
        for (FileTreeDataNode data : adaptee.getRootData()) {
            ret.add(new FileDescriptorAdapter(data, adaptee));
        }
        return ret;
    }

    /**
     * Saves text to an existing node. Throws a TreeException if the node is
     * not found or cannot be written.
     * @param path
     * @param text
     * @param timestamp
     */
    @Override
    public FileDescriptor saveFile(String path, String text, long timestamp) {
        path = normalizePath(path);
        FileTreeDataNode data = adaptee.getNodeData(path);
        if (data == null) {
            String msg = String.format("No such node %s", path);
            LOG.error(msg);
            throw new TreeException(msg);
        }
        if (StringUtils.trim(text) != null) {
            try {
                data.writeContent(text, timestamp);
            } catch (IOException e) {
                String msg = String.format("Could not write to %s", path);
                LOG.error(msg, e);
                throw new TreeException(msg, e);
            }
        }
        return new FileDescriptorAdapter(data, adaptee);
    }

    /**
     * Saves text to a file.
     * @param fd
     * @param text
     * @param timestamp
     * @return a FileDescriptor representing the file.
     */
    @Override
    public FileDescriptor saveFile(FileDescriptor fd, String text, long timestamp) {

        return saveFile(fd.getFile().getAbsolutePath(), text, timestamp);
    }

     /**
     * Returns a FileDescriptor for an existing node
     * @param file
     */
    @Override
    public FileDescriptor getNodeByFile(File file) {
        FileTreeDataNode node = adaptee.getNodeData(file.getAbsolutePath());
        return (node != null) ?
            new FileDescriptorAdapter(node, adaptee) : null;
    }


    @Override
    public void refresh() {
        adaptee.clear();
    }

    private boolean isBareName(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals(".."))
            return false;
        if (name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0)
            return false;
        return name.equals(new File(name).getName());
    }

    private String normalizePath(String path) {
        if (path == null)
            return null;
        if (!File.separator.equals("/"))
            return path.replace("/", File.separator);
        return path;
    }
 }
