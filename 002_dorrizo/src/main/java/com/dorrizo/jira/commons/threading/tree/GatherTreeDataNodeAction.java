/*
 * Action that collects each non-null data item it receives, in arrival order; getResults returns
 * that same live list, not a copy.
 */
package com.dorrizo.jira.commons.threading.tree;

import java.util.ArrayList;
import java.util.List;

public class GatherTreeDataNodeAction<T extends TreeDataNode> implements TreeDataNodeAction<T> {

    private List<T> data = new ArrayList<T>();

    public void execute(final T rawData) {
        if (rawData == null) return;
        data.add(rawData);
    }

    public T getFirstResult() {
        return (data.size() > 0) ? data.get(0) : null;
    }

    public List<T> getResults() {
        return data;
    }
}
