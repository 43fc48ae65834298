/*
 * Node contract that ContentTree relies on: one data item, a parent link, children and a per-node
 * ReadWriteLock that the traversers hold while visiting the node. traverse hands the walk to a
 * TreeTraverser, and sortChildren orders the children with a node comparator.
 */
package com.dorrizo.jira.commons.threading.tree;

import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.locks.ReadWriteLock;

public interface TreeNode<T extends TreeDataNode> {

    TreeNode<T> getParent();

    void setParent(TreeNode<T> parent);

    Collection<TreeNode<T>> getChildren();

    T getData();

    T getRawData();

    void setData(T data);

    Collection<T> getChildrenData();

    ReadWriteLock lock();

    boolean traverse(TreeTraverser<T> traverser);

    void addChild(TreeNode<T> child);

    void addChild(int index, TreeNode<T> child);

    void deleteChild(TreeNode<T> child);

    void deleteChild(String key);

    void sortChildren(Comparator<TreeNode<T>> comparator);

    void deleteAllChildren();

    boolean isExpanded();

    void setExpanded(boolean expanded);
}
