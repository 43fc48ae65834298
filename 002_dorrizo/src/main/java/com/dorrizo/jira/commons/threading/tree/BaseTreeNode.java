/*
 * A node of a ContentTree that guards its data, parent link and child list with its own
 * ReentrantReadWriteLock and fills its children lazily from its data. Each accessor and mutator
 * has a doLock variant; the short forms pass false and leave locking to the caller. traverse
 * expands an unexpanded, expandable node and asks the traverser whether to stop there. It then
 * recurses into the children chosen by selectPaths while holding this node's read lock. A true
 * from any node ends the whole walk.
 */
package com.dorrizo.jira.commons.threading.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BaseTreeNode<T extends TreeDataNode> implements TreeNode<T> {

    private ContentTree<T> tree;
    private T data;
    private TreeNode<T> parent;
    private ArrayList<TreeNode<T>> children;
    private ReentrantReadWriteLock lock;
    /**
     * Volatile so traverse can test it without a lock before taking the read lock and testing
     * again.
     */
    private volatile boolean isExpanded;

    public BaseTreeNode(ContentTree<T> tree, T data, TreeNode<T> parent, Collection<TreeNode<T>> children) {
        this.tree = tree;
        this.data = data;
        this.parent = parent;
        this.children = new ArrayList<TreeNode<T>>();
        // Passed children are reparented to this node and mark it expanded; with a null collection
        // it stays unexpanded, so the first traverse loads children from data.
        if (children != null) {
            // make sure all the children have the parent set correctly
            for (TreeNode<T> child : children) {
                child.setParent(this);
                this.children.add(child);
            }
            isExpanded = true;
        } else {
            isExpanded = false;
        }

        lock = new ReentrantReadWriteLock();
    }

    public BaseTreeNode(ContentTree<T> tree, T data, TreeNode<T> parent) {
        this(tree, data, parent, null);
    }

    public ReadWriteLock lock() {
        return lock;
    }

    public TreeNode<T> getParent() {
        return getParent(false);
    }

    public TreeNode<T> getParent(boolean doLock) {
        try {
            if (doLock)
                lock().readLock().lock();
            return parent;
        } finally {
            if (doLock)
                lock().readLock().unlock();
        }
    }

    public void setParent(TreeNode<T> parent) {
        setParent(parent, false);
    }

    public void setParent(TreeNode<T> parent, boolean doLock) {
        try {
            if (doLock)
                lock().writeLock().lock();
            this.parent = parent;
        } finally {
            if (doLock)
                lock().writeLock().unlock();
        }
    }

    public Collection<TreeNode<T>> getChildren() {
        return getChildren(false);
    }

    public Collection<TreeNode<T>> getChildren(boolean doLock) {
        try {
            if (doLock)
                lock().readLock().lock();
            // An unmodifiable view over the live list, not a copy, so later changes show through;
            // null after deleteAllChildren.
            return children != null ? Collections.unmodifiableCollection(children) : null;
        } finally {
            if (doLock)
                lock().readLock().unlock();
        }
    }

    public T getData() {
        return getData(false);
    }

    public T getData(boolean doLock) {
        try {
            if (doLock)
                lock().readLock().lock();
            // Returns a copy, so callers cannot change the node's data through it; getRawData
            // returns the held object itself.
            return (T) data.copy();
        } finally {
            if (doLock)
                lock().readLock().unlock();
        }
    }

    @Override
    public T getRawData() {
        return data;
    }

    public void setData(T data) {
        setData(data, false);
    }

    public void setData(T data, boolean doLock) {
        try {
            if (doLock)
                lock().writeLock().lock();
            // Copies the given values into the held data object instead of replacing it, so
            // references obtained from getRawData stay current.
            this.data.copy(data);
        } finally {
            if (doLock)
                lock().writeLock().unlock();
        }
    }

    public Collection<T> getChildrenData() {
        return getChildrenData(false);
    }

    public Collection<T> getChildrenData(boolean doLock) {
        Collection<T> result = null;
        try {
            if (doLock)
                lock().readLock().lock();
            if (children != null) {
                result = new ArrayList<T>();
                for (TreeNode<T> n : children) {
                    result.add(n.getData());
                }
            }
        } finally {
            if (doLock)
                lock().readLock().unlock();
        }
        return result;
    }

    public void addChild(TreeNode<T> node) {
        addChild(-1, node);
    }

    public void addChild(int pos, TreeNode<T> node) {
        addChild(pos, node, false);
    }

    public void addChild(int pos, TreeNode<T> node, boolean doLock) {
        try {
            if (doLock)
                lock().writeLock().lock();
            if (children == null) {
                children = new ArrayList<TreeNode<T>>();
            }

            // A position outside 0..size-1 appends: with three children, pos 1 inserts at index 1,
            // while -1 or 3 adds at the end.
            if (pos >= 0 && pos < children.size()) {
                children.add(pos, node);
            } else {
                children.add(node);
            }

            node.setParent(this);
        } finally {
            if (doLock)
                lock().writeLock().unlock();
        }
    }

    public void deleteChild(TreeNode<T> node) {
        deleteChild(node, false);
    }

    public void deleteChild(TreeNode<T> node, boolean doLock) {
        try {
            if (doLock)
                lock().writeLock().lock();
            if (children == null) {
                children = new ArrayList<TreeNode<T>>();
            }
            // Removal uses equals, so it drops the first child with the same parent reference and
            // equal data.
            children.remove(node);
        } finally {
            if (doLock)
                lock().writeLock().unlock();
        }
    }

    public void deleteChild(String key) {
        deleteChild(key, false);
    }

    public void deleteChild(String key, boolean doLock) {
        try {
            if (doLock)
                lock().writeLock().lock();
            if (children == null) {
                children = new ArrayList<TreeNode<T>>();
            }
            Iterator<TreeNode<T>> iterator = children.iterator();
            while (iterator.hasNext()) {
                TreeNode<T> c = iterator.next();
                // Compares keys on copies made by getData and removes only the first child with
                // that key.
                if (c.getData().getKey().equals(key)) {
                    iterator.remove();
                    break;
                }
            }
        } finally {
            if (doLock)
                lock().writeLock().unlock();
        }
    }

    public void sortChildren(Comparator<TreeNode<T>> comparator) {
        sortChildren(comparator, false);
    }

    public void sortChildren(Comparator<TreeNode<T>> comparator, boolean doLock) {
        try {
            if (doLock)
                lock().writeLock().lock();
            if (children == null) {
                children = new ArrayList<TreeNode<T>>();
            }
            Collections.sort(children, comparator);
        } finally {
            if (doLock)
                lock().writeLock().unlock();
        }
    }

    public void deleteAllChildren() {
        deleteAllChildren(false);
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean exp) {
        this.isExpanded = exp;
    }

    public void deleteAllChildren(boolean doLock) {
        try {
            if (doLock)
                lock().writeLock().lock();
            // Leaves the list null and the expanded flag untouched, so traverse will not reload
            // children; getChildren and getChildrenData return null until addChild builds a new
            // list.
            children = null;
        } finally {
            if (doLock)
                lock().writeLock().unlock();
        }
    }

    @Override
    public boolean traverse(TreeTraverser<T> traverser) {
        // make sure this node is expanded, if data declares that it is expandable
        if (!isExpanded() && data.isExpandable()) {
            // The flag is tested again under the read lock, and expandNode rechecks it under the
            // write lock, so the children are loaded once even when several threads arrive
            // together.
            try {
                this.lock().readLock().lock();
                if (!isExpanded()) {
                    expandNode();
                    // Set even when the data had no children to load, so the node is not expanded
                    // again.
                    setExpanded(true);
                }
            } finally {
                this.lock().readLock().unlock();
            }
        }

        // Called without this node's lock; a true here skips all children and unwinds the whole
        // traversal.
        if (traverser.iterateOver(this)) {
            return true;
        }

        try {
            this.lock().readLock().lock();
            if (children != null) {
                // The read lock stays held while the descendants are walked, so writers to this
                // node wait until its subtree is done.
                Collection<TreeNode<T>> chlds = traverser.selectPaths(this, children);
                if (chlds != null) {
                    for (TreeNode<T> node : chlds) {
                        if (node.traverse(traverser)) {
                            // The first child that reports true also stops its remaining siblings.
                            return true;
                        }
                    }
                }
            }
        } finally {
            this.lock().readLock().unlock();
        }
        return false;
    }

    /**
     * Precondition: the caller holds this node's read lock, as traverse does, and it is held again
     * on return. A ReentrantReadWriteLock cannot upgrade a read lock in place, so the read lock is
     * released before the write lock is taken.
     */
    public void expandNode() {
        try {
            // promote to write lock
            this.lock().readLock().unlock();
            this.lock().writeLock().lock();
            // Another thread may have expanded the node between the read lock being released and
            // the write lock being taken.
            if (isExpanded()) {
                return;
            }

            T[] children = (T[]) data.getChildrenData();
            if (children != null) {
                this.children = new ArrayList<TreeNode<T>>();
                for (T c : children) {
                    // The tree builds each child node and then sorts them; it is notified only
                    // after the expanded flag is set.
                    addChild(tree.createNode(c));
                }
                tree.sortChildrenOf(this);
                setExpanded(true);
                // notify the tree that this node now has children
                tree.notifyNodeChanged(this.data, this);
            }
        } finally {
            // downgrade to read lock
            this.lock().readLock().lock();
            this.lock().writeLock().unlock();
        }
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BaseTreeNode that = (BaseTreeNode) o;

        // Nodes are equal when they are the same class, share the same parent reference and hold
        // equal data; hashCode uses the data alone, which equal nodes share.
        return that.parent == parent && (data != null ? data.equals(that.data) : that.data == null);
    }

    public int hashCode() {
        return (data != null ? data.hashCode() : 0);
    }

}
