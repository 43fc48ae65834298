/*
 * Contract for tree data: a key for lookup and sibling uniqueness, a display name, copies and
 * children.
 */
package com.dorrizo.jira.commons.threading.tree;

public interface TreeDataNode {
    String getKey();

    String getDisplayName();

    TreeDataNode copy();

    void copy(TreeDataNode data);

    boolean isExpandable();

    TreeDataNode[] getChildrenData();
}
