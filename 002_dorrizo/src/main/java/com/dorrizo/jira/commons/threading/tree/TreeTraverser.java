package com.dorrizo.jira.commons.threading.tree;

import java.util.Collection;

/**
 * Interface defining a tree node selection algorithm
 * 
 * @see TreeNode
 */
public interface TreeTraverser<T extends TreeDataNode> {
    boolean iterateOver(final TreeNode<T> node);
    /**
     * Implementations choose which paths to follow from nodePrime, given the nodes already
     * visited.
     */
    Collection<TreeNode<T>> selectPaths(final TreeNode<T> nodePrime, final Collection<TreeNode<T>> visited);
}
