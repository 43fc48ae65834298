package com.dorrizo.jira.plugins.commons.rest.io;

import java.io.File;
import java.util.List;

public interface FileTree {
    
    static final String DEFAULT_PERMISSION = "permission.DEFAULT";

    /**
     * Creates a 0 length file at the given path
     * @param path
     * @return a FileDescriptor representing the file
     */
    public FileDescriptor makeFile(String path);

    /**
     * Creates a file at the given path and writes the text to it.
     *
     * @param path
     * @param text
     * @return a FileDescriptor representing the file
     */
    public FileDescriptor makeFile(String path, String text);

    /**
     * Makes directories at a given path
     * @param path
     * @return a FileDescriptor representing the directory
     */
    public FileDescriptor makeDirs(String path);

    /**
     * Makes directories starting at the FileDescriptor
     * @param start
     * @param remaining
     * @return a FileDescriptor representing the directory or null if it was not
     * created
     */
    public FileDescriptor makeDirs(FileDescriptor start, String remaining);

    /**
     * Deletes a file. 
     * @param path
     */
    public boolean delete(String path);

    /**
     * Deletes a file. 
     * @param fd
     */
    public boolean delete(FileDescriptor fd);

    /**
     * Renames a file. The path is the file to be renamed. The newName is a 
     * bare (no path information) filename. 
     * @param path
     * @param newName
     * @return a FileDescriptor for the renamed folder or file or null if the
     * path is not found
     */
    public FileDescriptor rename(String path, String newName);

    /**
     * Gets the file (and its descendants) rooted at a given path. Will return
     * null if the file is not found
     * @param path
     */
    FileDescriptor getTree(String path);

    /**
     * Gets the root nodes (and their descendants) of the tree.
     */
    List<FileDescriptor> getTree();

    /**
     * Saves text to a file.
     * @param path
     * @param text
     * @param lastMod
     * @return a FileDescriptor representing the file.
     */
    public FileDescriptor saveFile(String path, String text, long lastMod);

    /**
     * Saves text to a file.
     * @param fd
     * @param text
     * @param lastMod
     * @return a FileDescriptor representing the file.
     */
    public FileDescriptor saveFile(FileDescriptor fd, String text, long lastMod);

    /**
     * Returns a FileDescriptor for an existing node
     * @param file
     */
    public FileDescriptor getNodeByFile(File file);

    /**
     * Discards in-memory cached data 
     */
    public void refresh();

}
