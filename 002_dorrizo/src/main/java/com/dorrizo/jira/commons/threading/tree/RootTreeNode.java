/*
 * Top node of a ContentTree that carries no data: its data getters return null and its setters do
 * nothing. traverse holds the root's read lock, asks the traverser which children to enter, and
 * walks them in order.
 */
package com.dorrizo.jira.commons.threading.tree;

import java.util.Collection;

public class RootTreeNode<T extends TreeDataNode> extends BaseTreeNode<T> {

    public RootTreeNode(final ContentTree<T> tree, final Collection<TreeNode<T>> children) {
        super(tree, null, null, children);
    }

    public RootTreeNode(final ContentTree<T> tree) {
        this(tree, null);
    }

    public T getData() {
        return null;
    }

    public T getData(final boolean doLock) {
        return null;
    }

    public T getRawData() {
        return null;
    }

    public void setData(final T data) {
    }

    @Override
    public void setData(final T data, final boolean doLock) {
    }

    public boolean traverse(final TreeTraverser<T> traverser) {
        try {
            lock().readLock().lock();
            if (getChildren() != null) {
                // The traverser chooses which children to enter; a null result means none are
                // entered.
                final Collection<TreeNode<T>> chlds = traverser.selectPaths(this, this.getChildren());

                if (chlds != null) {
                    for (final TreeNode<T> node : chlds) {
                        // The walk stops at the first child traversal that returns true, and later
                        // children are skipped.
                        if (node.traverse(traverser)) return true;
                    }
                }
            }
            return false;
        } finally {
            lock().readLock().unlock();
        }
    }
}
