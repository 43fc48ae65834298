/*
 * Base traverser that pairs a node action with two optional filters: pathFilter picks which
 * children to descend into, and actionFilter picks which nodes receive the action.
 * BaseTreeNode.traverse calls the subclass's iterateOver on each node and, unless that returns
 * true, calls selectPaths to choose the children to visit next.
 */
package com.dorrizo.jira.commons.threading.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractTreeTraverser<T extends TreeDataNode> implements TreeTraverser<T> {
    
    private TreeDataNodeAction<T> action;
    private TreeDataNodeFilter<T> pathFilter;
    private TreeDataNodeFilter<T> actionFilter;

    public AbstractTreeTraverser(TreeDataNodeAction<T> action, TreeDataNodeFilter<T> pathFilter, TreeDataNodeFilter<T> actionFilter) {
        this.action = action;
        this.pathFilter = pathFilter;
        this.actionFilter = actionFilter;
    }

    /**
     * Should return true if not required to go any deeper
     */
    @Override
    public abstract boolean iterateOver(TreeNode<T> node);

    /**
     * With an actionFilter, a match runs the action and returns true, which ends the descent; a
     * non-match returns false. Without a filter, the action runs on every node and false is
     * returned, so the walk continues.
     */
    protected boolean executeInsideLocks(TreeNode<T> node) {
        T rawData = node.getRawData();
        if (actionFilter != null) {
            if (actionFilter.accept(rawData)) {
                executeForMatchInsideLocks(node);
                return true;
            }
            return false;
        } else {
            // we have no filter - we must execute for whatever node we happen to find
            executeForMatchInsideLocks(node);
            return false;
        }
    }

    protected void executeForMatchInsideLocks(TreeNode<T> node) {
        action.execute(node.getRawData());
    }

    public TreeDataNodeAction<T> getAction() {
        return action;
    }

    public TreeDataNodeFilter<T> getPathFilter() {
        return pathFilter;
    }

    public TreeDataNodeFilter<T> getActionFilter() {
        return actionFilter;
    }

    @Override
    public Collection<TreeNode<T>> selectPaths(TreeNode<T> parent, Collection<TreeNode<T>> children) {
        // With no path filter every child is followed; an empty or null collection is reported as
        // null.
        if (pathFilter == null) {
            return children != null && children.size() > 0 ? children : null;
        }

        if (children != null) {
            List<TreeNode<T>> results = new ArrayList<TreeNode<T>>();

            for (TreeNode<T> c : children) {
                // Each child's read lock is held only while the filter inspects its raw data; an
                // empty selection is also returned as null.
                try {
                    c.lock().readLock().lock();
                    if (pathFilter.accept(c.getRawData())) {
                        results.add(c);
                    }
                } finally {
                    c.lock().readLock().unlock();
                }
            }

            return results.size() > 0 ? results : null;
        }
        return null;
    }

}
