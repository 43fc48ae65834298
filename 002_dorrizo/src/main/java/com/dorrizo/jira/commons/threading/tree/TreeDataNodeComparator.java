/*
 * Puts expandable items before the others and, within each group, orders by display name ignoring
 * case: a folder zeta sorts before a file alpha.txt, and alpha.txt sorts before Beta.txt.
 */
package com.dorrizo.jira.commons.threading.tree;

import java.util.Comparator;

public class TreeDataNodeComparator<T extends TreeDataNode> implements Comparator<T> {
    public int compare(final TreeDataNode fd1, final TreeDataNode fd2) {
        if (fd1.isExpandable()) {
            if (fd2.isExpandable()) {
                return fd1.getDisplayName().compareToIgnoreCase(fd2.getDisplayName());
            } else
                return -1;
        } else {
            if (fd2.isExpandable()) {
                return 1;
            } else
                return fd1.getDisplayName().compareToIgnoreCase(fd2.getDisplayName());
        }
    }
}
