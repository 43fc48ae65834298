/*
 * Accepts data whose key is the target key or a directory prefix of it: for the target /a/b/c,
 * /a/b passes but /a/bc does not.
 */
package com.dorrizo.jira.commons.threading.tree;

import java.io.File;

public class PathToKeyDataNodeFilter<T extends TreeDataNode> implements TreeDataNodeFilter<T> {

    private String key;

    public PathToKeyDataNodeFilter(final String key) {
        this.key = key;
    }

    public boolean accept(final T rawData) {
        return (rawData != null && (key.startsWith(rawData.getKey() + File.separator) || key.equals(rawData.getKey())));
    }
}
