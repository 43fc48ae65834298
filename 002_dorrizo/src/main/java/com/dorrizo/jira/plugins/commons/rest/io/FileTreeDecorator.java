package com.dorrizo.jira.plugins.commons.rest.io;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class FileTreeDecorator implements FileTree {
    private static final Log LOG = LogFactory.getLog(FileTreeDecorator.class);
    protected FileTree tree;


    public FileTreeDecorator(FileTree tree) {
        if (tree == null) {
            String msg = "Cannot decorate null tree.";
            LOG.error(msg);
            throw new TreeException(msg);
        }
        this.tree = tree;
    }

    /**
     * Creates a 0 length file at the given path
     * @param path
     */
    @Override
    public FileDescriptor makeFile(String path) {

        return tree.makeFile(path);
    }

    /**
     * Creates a file at the given path and writes the text to it.
     *
     * @param path
     * @param text
     */
    @Override
    public FileDescriptor makeFile(String path, String text) {
        return tree.makeFile(path, text);
    }

    /**
     * Makes directories at a given path
     * @param path
     */
    @Override
    public FileDescriptor makeDirs(String path) {
        return tree.makeDirs(path);
    }

    /**
     * Makes directories starting at the FileDescriptor
     * @param start
     * @param remaining
     */
    @Override
    public FileDescriptor makeDirs(FileDescriptor start, String remaining) {
        return tree.makeDirs(start, remaining);
    }

    /**
     * Deletes a file.
     * @param path
     */
    @Override
    public boolean delete(String path) {
        return tree.delete(path);
    }

    @Override
    public boolean delete(FileDescriptor fd) {
        return tree.delete(fd);
    }

    /**
     * Renames a file.
     * @param path
     * @param newName
     */
    @Override
    public FileDescriptor rename(String path, String newName) {
        return tree.rename(path, newName);
    }

    /**
     * Gets the file (and its descendants) rooted at a given path.
     * @param path
     */
    @Override
    public FileDescriptor getTree(String path) {
        return tree.getTree(path);
    }

    /**
     * Gets the root nodes (and their descendants) of the tree.
     */
    @Override
    public List<FileDescriptor> getTree() {
        return tree.getTree();
    }

    /**
     * Saves text to a file.
     * @param path
     * @param text
     * @param timestamp
     */
    @Override
    public FileDescriptor saveFile(String path, String text, long timestamp) {
        return tree.saveFile(path, text, timestamp);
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
        return tree.saveFile(fd, text, timestamp);
    }

     /**
     * Returns a FileDescriptor for an existing node
     * @param file
     */
    @Override
    public FileDescriptor getNodeByFile(File file) {
       return tree.getNodeByFile(file);
    }

    @Override
    public void refresh() {
        tree.refresh();
    }
}
