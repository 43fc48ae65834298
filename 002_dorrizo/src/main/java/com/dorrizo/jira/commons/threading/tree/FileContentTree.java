/*
 * Specializes ContentTree for files and directories. Keys are absolute paths, siblings sort
 * directories first and then by name ignoring case, and traversals descend only through ancestors
 * of the target path. The tree registers itself as a listener, so in-memory creates, renames and
 * deletes are mirrored on disk. An IOException during creation or renaming is logged and rethrown
 * as ContentTreeException.
 */
package com.dorrizo.jira.commons.threading.tree;

import com.google.common.collect.Lists;
import com.dorrizo.common.util.FileUtils;
import com.dorrizo.jira.plugins.commons.rest.io.TreeException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileContentTree extends ContentTree<FileTreeDataNode> implements TreeDataNodeListener<FileTreeDataNode> {

    private static final Log LOG = LogFactory.getLog(FileContentTree.class);

    public FileContentTree(final FileTreeDataNode t) {
        this(null, t);
    }

    public FileContentTree(final Collection<TreeDataNodeListener<FileTreeDataNode>> treeDataNodeListeners, final List<FileTreeDataNode> roots) {
        super(createComparator(), treeDataNodeListeners, roots);
        // Added after the listeners passed in, so the disk is changed only after those listeners
        // have run.
        addListener(this);
    }

    public FileContentTree(final Collection<TreeDataNodeListener<FileTreeDataNode>> listeners, final FileTreeDataNode t) {
        this(listeners, Lists.newArrayList(t));
    }

    private static Comparator<FileTreeDataNode> createComparator() {
        return new TreeDataNodeComparator<FileTreeDataNode>();
    }

    @Override
    protected TreeDataNodeFilter<FileTreeDataNode> getDirectionalFilter(final String key) {
        // Accepts a node whose path equals the key or is a directory prefix of it.
        return new PathToKeyDataNodeFilter<FileTreeDataNode>(key);
    }

    @Override
    public void onCreate(final String parentKey, final FileTreeDataNode nodeData) {
        final File f = nodeData.getFile();

        try {
            // A missing path is created as a directory chain when the node is expandable, and
            // otherwise as an empty file.
            if (!f.exists()) {
                if (nodeData.isExpandable()) {
                    if (!f.mkdirs())
                        throw new IOException("Directory could not be created: " + f.getAbsolutePath());
                } else
                    f.createNewFile();
            } else {
                // For a path that already exists, createNewFile returns false, so this branch
                // reports the name as taken.
                final boolean isCreated = f.createNewFile();
                if (!isCreated) {
                    final String msg = String.format("A file with the name >>%s<< already exists in the selected directory", f.getName());
                    throw new TreeException(msg);
                }
            }
        } catch (IOException e) {
            // Falls back to "/" when the file has no parent.
            final String msg = String.format("Cannot create file '%s'. Do we have RW permissions on directory '%s' ?", f.getAbsolutePath(), (f.getParentFile() != null) ? f.getParentFile().getAbsolutePath() : "/");
            LOG.error(msg);
            throw new ContentTreeException(msg, e);
        }
    }

    @Override
    public void onDelete(final FileTreeDataNode nodeData) {
        final File f = nodeData.getFile();

        // There is nothing to remove when the path is already gone.
        if (f.exists())
            FileUtils.delete(f);
    }

    @Override
    public void onChange(final FileTreeDataNode oldData, final FileTreeDataNode newData) {

        try {
            // Acts only when the absolute path changed, for example a rename from /x/a.txt to
            // /x/b.txt. Plain files go through FileUtils.move and anything else through renameTo,
            // whose false result becomes an IOException.
            if (!oldData.getFile().getAbsolutePath().equals(newData.getFile().getAbsolutePath()))
                if (oldData.getFile().isFile())
                    FileUtils.move(oldData.getFile(), newData.getFile());
                else
                    if (!oldData.getFile().renameTo(newData.getFile()))
                        throw new IOException("Directory could not be renamed: " + oldData.getFile().getAbsolutePath());
        } catch (IOException e) {
            final String msg = String.format("Cannot move file '%s'. Do we have RW permissions on directory '%s' ?", oldData.getFile().getAbsolutePath(), (newData.getFile().getParentFile() != null) ? newData.getFile().getParentFile().getAbsolutePath() : "/" );
            LOG.error(msg);
            throw new ContentTreeException(msg, e);
        }
    }

}
