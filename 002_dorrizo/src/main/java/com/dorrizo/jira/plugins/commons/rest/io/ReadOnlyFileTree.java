/*
 * Reads go through FileTreeDecorator to the wrapped tree unchanged: getTree, getNodeByFile, and
 * refresh, which still discards cached data. Each of the nine modifying methods logs msg at error
 * level and throws PermissionViolationException before reaching the wrapped tree. No create,
 * delete, rename or save therefore ever reaches it.
 */
package com.dorrizo.jira.plugins.commons.rest.io;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rejects every modifying operation with a PermissionViolationException.
 */
public class ReadOnlyFileTree extends FileTreeDecorator {
    private static final Log LOG = LogFactory.getLog(ReadOnlyFileTree.class);

    /**
     * A single message is shared by all nine refusals, so log lines and exceptions read the same.
     */
    String msg = "Operation not permitted. Files are read-only.";
    public ReadOnlyFileTree(FileTree tree) {
        super(tree);

    }

    @Override
    public FileDescriptor makeFile(String path) {
        LOG.error(msg);
        throw new PermissionViolationException(msg);
    }

    @Override
    public FileDescriptor makeFile(String path, String text) {
        LOG.error(msg);
        throw new PermissionViolationException(msg);
    }

    @Override
    public FileDescriptor makeDirs(String path) {
        LOG.error(msg);
        throw new PermissionViolationException(msg);
    }

    @Override
    public FileDescriptor makeDirs(FileDescriptor start, String remaining) {
        LOG.error(msg);
        throw new PermissionViolationException(msg);
    }

    @Override
    public boolean delete(String path) {
        LOG.error(msg);
        throw new PermissionViolationException(msg);
    }

    @Override
    public boolean delete(FileDescriptor fd) {
        LOG.error(msg);
        throw new PermissionViolationException(msg);
    }

    @Override
    public FileDescriptor rename(String path, String newName) {
        LOG.error(msg);
        throw new PermissionViolationException(msg);
    }

    /**
     * The refusal comes before any check on path or text, so saving empty text is refused too.
     */
    @Override
    public FileDescriptor saveFile(String path, String text, long timestamp) {
        LOG.error(msg);
        throw new PermissionViolationException(msg);
    }

    @Override
    public FileDescriptor saveFile(FileDescriptor fd, String text, long timestamp) {
        LOG.error(msg);
        throw new PermissionViolationException(msg);
    }




}
