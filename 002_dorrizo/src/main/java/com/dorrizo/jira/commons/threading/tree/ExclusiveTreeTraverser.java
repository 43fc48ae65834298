/*
 * Traverser that holds a node's write lock while the shared visit logic runs, so other threads
 * locking that node wait until the visit ends.
 */
package com.dorrizo.jira.commons.threading.tree;

public class ExclusiveTreeTraverser<T extends TreeDataNode> extends AbstractTreeTraverser<T> {

    public ExclusiveTreeTraverser(final TreeDataNodeAction<T> action, final TreeDataNodeFilter<T> pathFilter, final TreeDataNodeFilter<T> actionFilter) {
        super(action, pathFilter, actionFilter);
    }

    @Override
    public final boolean iterateOver(final TreeNode<T> node) {
        try {
            // The finally block releases the lock even if the visit throws.
            node.lock().writeLock().lock();
            return super.executeInsideLocks(node);
        } finally {
            node.lock().writeLock().unlock();
        }
    }

}
