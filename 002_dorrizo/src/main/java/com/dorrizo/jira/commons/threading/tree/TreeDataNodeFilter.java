/*
 * Predicate on node data, used to choose paths and matches.
 */
package com.dorrizo.jira.commons.threading.tree;

public interface TreeDataNodeFilter<T extends TreeDataNode> {
    boolean accept(T data);
}
