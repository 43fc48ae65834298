/*
 * Traverser that holds a node's read lock during each visit, so several readers can pass through a
 * node together while writers wanting its write lock wait.
 */
package com.dorrizo.jira.commons.threading.tree;

public class ReadOnlyTreeTraverser<T extends TreeDataNode> extends AbstractTreeTraverser<T> {

    public ReadOnlyTreeTraverser(final TreeDataNodeAction<T> action, final TreeDataNodeFilter<T> pathFilter, final TreeDataNodeFilter<T> actionFilter) {
        super(action, pathFilter, actionFilter);
    }

    @Override
    public final boolean iterateOver(final TreeNode<T> node) {
        try {
            node.lock().readLock().lock();
            // The finally block releases the read lock even if the visit throws.
            return super.executeInsideLocks(node);
        } finally {
            node.lock().readLock().unlock();
        }
    }
}
