// Stand-in for the host's com.atlassian.core.util.collection.EasyList (Jira and its libraries are not rebuilt).
package com.atlassian.core.util.collection;

import java.util.ArrayList;
import java.util.List;

public class EasyList {
    public static <T> List<T> build(T o) {
        List<T> list = new ArrayList<T>();
        list.add(o);
        return list;
    }
}
