/*
 * Keeps a tree of TreeDataNode values under a root node that carries no data, and offers lookup,
 * insertion, update, removal and sorting by key. Key-based operations build a traverser from two
 * filters and start it at the root: a path filter from getDirectionalFilter that limits the walk
 * to branches leading to the key, and a KeyDataNodeFilter that picks the target. Reads use
 * ReadOnlyTreeTraverser, and edits use exclusive traversers that take per-node write locks. After
 * a structural change, the affected siblings are re-sorted by the optional comparator and the
 * registered listeners are told of the create, change or delete.
 */
package com.dorrizo.jira.commons.threading.tree;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;

import javax.annotation.Nullable;

public abstract class ContentTree<T extends TreeDataNode> {

    /**
     * Null when no comparator was given; sort() then does nothing, and children keep the order
     * they were added in.
     */
    private Comparator<TreeNode<T>> comparator;
    private TreeNode<T> rootNode;
    /**
     * Called in insertion order by the notify methods below.
     */
    private List<TreeDataNodeListener<T>> listeners;

    public ContentTree(final T t) {
        this(null, null, t);
    }

    public ContentTree(final Comparator<T> comparator, final Collection<TreeDataNodeListener<T>> listeners, final T t) {
        this(comparator, listeners, Lists.newArrayList(t));
    }

    public ContentTree(final Comparator<T> comparator, final Collection<TreeDataNodeListener<T>> listeners, final List<T> roots) {
        // Wraps the data comparator so it can order TreeNode objects by the data they hold.
        this.comparator = comparator != null ? new DataComparator<TreeNode<T>>(comparator) : null;
        // Built as a private list, so later addListener calls never touch the caller's collection.
        this.listeners = new ArrayList<TreeDataNodeListener<T>>();
        if (listeners != null)
            this.listeners.addAll(listeners);

        // Lists.transform gives a view that calls createNode on each root item when the item is
        // read, so a subclass's createNode is used for the top-level nodes.
        this.rootNode = new RootTreeNode<T>(this, Lists.transform(roots, new Function<T, TreeNode<T>>() {
            @Override
            public TreeNode<T> apply(@Nullable T input) {
                return createNode(input);
            }
        }));

        if (this.comparator != null)
            this.rootNode.sortChildren(this.comparator);
    }

    public void addListener(final TreeDataNodeListener<T> listener) {
        if (listener != null) listeners.add(listener);
    }

    /*
    * Public methods for the API
    */
    public T getNodeData(final String key) {
        // Gathers every item the key filter accepts along the branches the directional filter
        // allows, and returns the first one, or null when nothing matched.
        final GatherTreeDataNodeAction<T> action = new GatherTreeDataNodeAction<T>();

        final TreeDataNodeFilter<T> actionFilter = new KeyDataNodeFilter<T>(key);

        rootNode.traverse(new ReadOnlyTreeTraverser<T>(action, getDirectionalFilter(key), actionFilter));

        return action.getFirstResult();
    }

    /**
     * Finds the node with the key and, under its parent's write lock, swaps in the new data. It
     * then re-sorts the siblings, because the new data may order differently, and reports the old
     * and new data to the listeners.
     */
    public void setNodeData(final String key, final T data) {

        final TreeTraverser<T> trv = new ParentOfKeyTreeTraverser<T>(key) {
            @Override
            protected void executeInExclusiveMode(final TreeNode<T> parentNode, final TreeNode<T> childNode) {
                // Captured before setData, so listeners see the previous value; FileContentTree
                // uses it to move the file on disk.
                final T oldData = childNode.getData();

                childNode.setData(data);
                sortChildrenOf(parentNode);
                notifyNodeChanged(oldData, childNode);
            }
        };
        rootNode.traverse(trv);
    }

    public void addChildNode(final String parentKey, final T data) {
        // The key filter matches the parent. The duplicate check looks only at that parent's
        // direct children and throws before anything is attached.
        final TreeTraverser<T> trv = new ExclusiveTreeTraverser<T>(null, getDirectionalFilter(parentKey), new KeyDataNodeFilter<T>(parentKey)) {
            @Override
            protected void executeForMatchInsideLocks(final TreeNode<T> node) {
                if (nodeContainsChildKey(node, data.getKey()))
                    throw new ContentTreeException(String.format("Non-unique key added into the tree (%s).", data.getKey()));

                final TreeNode<T> childNode = createNode(data);
                node.addChild(childNode);
                sortChildrenOf(node);

                // Listeners run only after the child is attached and its siblings are sorted.
                notifyNodeCreated(parentKey, childNode);
            }
        };
        rootNode.traverse(trv);
    }

    public List<T> getChildrenOf(final String parentKey) {
        // Stays empty when no node matches parentKey, since only the hook below adds to it.
        final List<T> children = new LinkedList<T>();

        final TreeTraverser<T> trv = new ReadOnlyTreeTraverser<T>(null, getDirectionalFilter(parentKey), new KeyDataNodeFilter<T>(parentKey)) {
            @Override
            protected void executeForMatchInsideLocks(final TreeNode<T> node) {
                children.addAll(node.getChildrenData());
            }
        };
        rootNode.traverse(trv);

        return children;
    }

    public void removeNode(final String key) {
        final TreeTraverser<T> trv = new ParentOfKeyTreeTraverser<T>(key) {
            @Override
            protected void executeInExclusiveMode(final TreeNode<T> parentNode, final TreeNode<T> childNode) {
                // Detaches the child under the parent's write lock, then passes its data to the
                // listeners; FileContentTree deletes the file at that point.
                parentNode.deleteChild(childNode);

                notifyNodeDeleted(childNode);
            }
        };
        rootNode.traverse(trv);
    }

    public Set<String> getAllNodeKeys() {
        // TreeSet keeps the keys in natural String order and merges duplicates; null data items
        // are skipped.
        final Set<String> keys = new TreeSet<String>();

        final List<T> data = getAllNodeData();

        if (data != null) {
            for (final T d : data) {
                if (d != null) keys.add(d.getKey());
            }
        }

        return keys;
    }

    public List<T> getAllNodeData() {
        final GatherTreeDataNodeAction<T> action = new GatherTreeDataNodeAction<T>();

        // With both filters null, the result is the list the action gathered.
        rootNode.traverse(new ReadOnlyTreeTraverser<T>(action, null, null));

        return action.getResults();
    }

    public void sort() {
        if (comparator == null) return;

        // An exclusive traversal with no filters, sorting the children of each node it visits
        // under that node's write lock.
        rootNode.traverse(new ExclusiveTreeTraverser<T>(null, null, null) {
            @Override
            protected void executeForMatchInsideLocks(final TreeNode<T> node) {
                node.sortChildren(comparator);
            }
        });
    }

    public void clear() {
        // Under the current root's write lock, keeps only the top-level data items and wraps each
        // in a fresh node from createNode, so the nodes built below them earlier are dropped. The
        // new root is marked expanded and sorted.
        final ReadWriteLock lock = rootNode.lock();
        try {
            lock.writeLock().lock();
            final Collection<T> childrenData = rootNode.getChildrenData();
            this.rootNode = new RootTreeNode<T>(this);
            for (final T t : childrenData) this.rootNode.addChild(createNode(t));
            this.rootNode.setExpanded(true);
            if (comparator != null)
                this.rootNode.sortChildren(comparator);

        } finally {
            // The local variable holds the old root's lock, so this unlock matches the lock taken
            // above even though rootNode now points to the new root.
            lock.writeLock().unlock();
        }
    }

    public boolean keyExists(final String key) {
        final GatherTreeDataNodeAction<T> action = new GatherTreeDataNodeAction<T>();

        rootNode.traverse(new ReadOnlyTreeTraverser<T>(action, getDirectionalFilter(key), new KeyDataNodeFilter<T>(key)));

        // Runs the same search as getNodeData and is true when at least one matching item was
        // gathered.
        return action.getFirstResult() != null;
    }

    public Collection<T> getRootData() {
        // These are the top-level data items; the root itself carries no data.
        return rootNode.getChildrenData();
    }

    public void addRootData(final T data) {
        // Appends a node for the data under the root's write lock, marks the root expanded and
        // re-sorts the top level; unlike addChildNode, it makes no duplicate-key check.
        final ReadWriteLock lock = rootNode.lock();
        try {
            lock.writeLock().lock();

            if (rootNode == null)
                rootNode = new RootTreeNode<T>(this);

            rootNode.addChild(createNode(data));
            this.rootNode.setExpanded(true);
            if (comparator != null)
                this.rootNode.sortChildren(comparator);

        } finally {
            lock.writeLock().unlock();
        }
    }

    public TreeNode<T> createNode(final T t) {
        // Factory for each node the tree builds from data; a subclass can override it to supply
        // another TreeNode type.
        return new BaseTreeNode<T>(this, t, null, null);
    }

    /**
     * Supplies the path filter that keeps traversals on branches leading toward the key;
     * FileContentTree accepts ancestors by path prefix.
     */
    protected abstract TreeDataNodeFilter<T> getDirectionalFilter(String key);

    private class DataComparator<S extends TreeNode<T>> implements Comparator<S> {
        private Comparator<T> realComparator;

        DataComparator(final Comparator<T> realComparator) {
            this.realComparator = realComparator;
        }

        @Override
        public int compare(final S o1, final S o2) {
            // Delegates to the data comparator, passing each node's raw data.
            return realComparator.compare(o1.getRawData(), o2.getRawData());
        }
    }

    private boolean nodeContainsChildKey(final TreeNode<T> node, final String key) {
        // Scans only the direct children, one by one; each child's raw data must be non-null
        // because getKey is called on it.
        Collection<TreeNode<T>> cld = node.getChildren();
        if (cld != null) {
            for (final TreeNode<T> c : cld) {
                if (c.getRawData().getKey().equals(key))
                    return true;
            }
        }
        return false;
    }

    protected void notifyNodeCreated(final String parentKey, final TreeNode<T> childNode) {
        // Each notifier returns early when there are no listeners and otherwise calls them in
        // registration order; an exception from one listener stops the ones after it.
        if (listeners == null || listeners.size() == 0) return;

        final T nodeData = childNode.getData();
        for (final TreeDataNodeListener<T> l : listeners) l.onCreate(parentKey, nodeData);
    }

    protected void notifyNodeDeleted(final TreeNode<T> node) {
        if (listeners == null || listeners.size() == 0) return;

        final T nodeData = node.getData();
        for (final TreeDataNodeListener<T> l : listeners) l.onDelete(nodeData);
    }

    protected void notifyNodeChanged(final T oldData, final TreeNode<T> newData) {
        if (listeners == null || listeners.size() == 0) return;

        final T nodeData = newData.getData();
        for (final TreeDataNodeListener<T> l : listeners) l.onChange(oldData, nodeData);
    }

    /**
     * Get the root node.
     *
     * @return root node for the tree
     */

    protected TreeNode<T> getRoot() {
        // Returns the current root while holding its read lock.
        final ReadWriteLock lock = rootNode.lock();
        try {
            lock.readLock().lock();
            return this.rootNode;
        } finally {
            lock.readLock().unlock();
        }

    }

    protected void sortChildrenOf(final TreeNode<T> node) {
        if (comparator != null)
            node.sortChildren(comparator);
    }
}
