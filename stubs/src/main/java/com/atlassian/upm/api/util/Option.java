// Stand-in for the host's com.atlassian.upm.api.util.Option (Jira and its libraries are not rebuilt).
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A value that may be absent. The stand-in only ever holds none: nothing in the host makes a value.
 */
public abstract class Option<A> implements Iterable<A> {

    private static final Option<Object> NONE = new Option<Object>() {
    };

    private Option() {
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public boolean isDefined() {
        return false;
    }

    public A get() {
        throw new NoSuchElementException("none");
    }

    @Override
    public Iterator<A> iterator() {
        return Collections.<A>emptyList().iterator();
    }
}
