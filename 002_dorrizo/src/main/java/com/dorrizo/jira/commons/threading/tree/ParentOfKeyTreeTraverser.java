/*
 * Exclusive traverser that finds the node with a key and passes it, together with its parent, to
 * executeInExclusiveMode under the parent's write lock. It is meant for edits that change the
 * parent's child list or a child's data.
 */
package com.dorrizo.jira.commons.threading.tree;

public abstract class ParentOfKeyTreeTraverser<T extends TreeDataNode> extends ExclusiveTreeTraverser<T> {


    public ParentOfKeyTreeTraverser(final String key) {
        super(null, new PathToKeyDataNodeFilter<T>(key), new KeyDataNodeFilter<T>(key));
    }

    @Override
    protected final void executeForMatchInsideLocks(final TreeNode<T> node) {
        // A matched node with no parent is left alone.
        if (node.getParent() != null) {
            final TreeNode<T> parent = node.getParent();
            // The read lock is dropped before the write lock is taken, and taken back before the
            // write lock is released, so the thread leaves holding the parent's read lock just as
            // it entered.
            try {
                /* Give exclusive lock to the parent */
                parent.lock().readLock().unlock();
                parent.lock().writeLock().lock();
                executeInExclusiveMode(parent, node);
            } finally {
                /* Give back the lock to the parent */
                parent.lock().readLock().lock();
                parent.lock().writeLock().unlock();
            }

        }
    }

    protected abstract void executeInExclusiveMode(TreeNode<T> parentNode, TreeNode<T> childNode);

}
