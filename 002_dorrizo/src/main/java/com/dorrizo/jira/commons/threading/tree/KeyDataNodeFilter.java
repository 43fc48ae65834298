/*
 * Accepts data whose key exactly equals the given key; null data is rejected.
 */
package com.dorrizo.jira.commons.threading.tree;

public class KeyDataNodeFilter<T extends TreeDataNode> implements TreeDataNodeFilter<T> {

    private String key;

    public KeyDataNodeFilter(final String key) {
        this.key = key;
    }

    public boolean accept(final T rawData) {
        return (rawData != null && key.equals(rawData.getKey()));
    }
}
