/*
 * Presents one node of a FileContentTree as a FileDescriptor by reading its FileTreeDataNode.
 * Children and the parent are looked up in the shared tree on every call and wrapped in fresh
 * adapters, so they reflect the tree's current contents. setFile writes a replacement node into
 * the tree under the old key and then points this adapter at it.
 */
package com.dorrizo.jira.plugins.commons.rest.io;

import com.dorrizo.jira.commons.threading.tree.FileContentTree;
import com.dorrizo.jira.commons.threading.tree.FileTreeDataNode;
import com.dorrizo.jira.commons.threading.tree.TreeDataNode;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class FileDescriptorAdapter implements FileDescriptor {

    private FileTreeDataNode adaptee;

    private FileContentTree tree;

    public FileDescriptorAdapter(FileTreeDataNode adaptee,
            FileContentTree tree) {
        this.adaptee = adaptee;
        this.tree = tree;
    }

    @Override
    public File getFile() {
        return adaptee.getFile();
    }

    /**
     * Returns null, not an empty list, for a non-expandable node or when the tree has no child
     * list for this key. Otherwise each child node is wrapped with the same tree.
     */
    @Override
    public List<FileDescriptor> getChildren() {
        List<FileDescriptor> ret = new LinkedList<FileDescriptor>();
        if (!adaptee.isExpandable())
            return null;
        List<FileTreeDataNode> childrenData = tree
                .getChildrenOf(adaptee.getKey());
        if (childrenData == null)
            return null;
        for (TreeDataNode t : childrenData) {
            ret.add(new FileDescriptorAdapter((FileTreeDataNode) t, tree));
        }
        return ret;
    }

    @Override
    public String getFilename() {
        return getFile().getName();
    }

    @Override
    public boolean isDirectory() {
        return adaptee.isExpandable();
    }

    @Override
    public String getCsName() {
        return adaptee.getDisplayName();
    }

    @Override
    public void setCsName(String csName) {

    }
    
    @Override
    public String getCsPath() {
        return adaptee.getKey();
    }
    /**
     * The parent is found by the parent directory's absolute path. A root file, or a parent the
     * tree does not hold, yields null.
     */
    @Override
    public FileDescriptor getParent() {
        File parent = getFile().getParentFile();
        if (parent == null)
            return null;
        FileTreeDataNode parentData = tree.getNodeData(parent.getAbsolutePath());
        if (parentData == null)
            return null;
        return new FileDescriptorAdapter(parentData, tree);
    }

    /**
     * The new node's directory flag comes from the file on disk at the time of the call, and it is
     * stored under the old key.
     */
    @Override
    public void setFile(File file) {
        FileTreeDataNode node = new FileTreeDataNode(file, file.isDirectory());
        tree.setNodeData(adaptee.getKey(), node);
        adaptee = node;
    }

    @Override
    public void expireChildren() {
        
    }

    /**
     * Matches by File.equals against the node's own child data rather than the tree's child list,
     * so the File must be equal as given.
     */
    @Override
    public FileDescriptor getChild(File file) {
        for (FileTreeDataNode child : adaptee.getChildrenData()) {
            if (child.getFile().equals(file))
                return new FileDescriptorAdapter(child, tree);
        }
        return null;
    }

    @Override
    public boolean isGenerated() {
        return false;
    }
}
