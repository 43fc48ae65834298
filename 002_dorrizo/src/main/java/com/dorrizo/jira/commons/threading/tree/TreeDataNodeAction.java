/*
 * Callback that a traverser gives node data to; GatherTreeDataNodeAction collects it.
 */
package com.dorrizo.jira.commons.threading.tree;

public interface TreeDataNodeAction<T extends TreeDataNode> {
    void execute(T data);
}
