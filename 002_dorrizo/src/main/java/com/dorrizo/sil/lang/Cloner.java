/*
 * Produces a copy of one element, as used for array cloning.
 */
package com.dorrizo.sil.lang;

public interface Cloner<T> {
	T clone(final T elt);
}
