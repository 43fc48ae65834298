/*
 * Receives ContentTree changes after each node creation, deletion or data change.
 */
package com.dorrizo.jira.commons.threading.tree;

public interface TreeDataNodeListener<T extends TreeDataNode> {
    void onCreate(String parentKey, final T nodeData);
    void onDelete(final T nodeData);
    void onChange(final T oldData, final T newData);
}
