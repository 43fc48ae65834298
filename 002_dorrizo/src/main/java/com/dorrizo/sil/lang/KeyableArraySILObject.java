package com.dorrizo.sil.lang;

import java.util.Map;
import java.util.Set;

/**
 * A SIL array whose elements can also be addressed by string keys.
 *
 */
public interface KeyableArraySILObject<ELT> extends ArraySILObject<ELT> {

	ELT get(final String key);
	Integer getIndex(final String key);
	void set(final String key, final ELT value);
	void setIndex(final String key, final int value);
	Set<String> keySet();
	/**
	 * Keys map to int arrays here, while getIndex returns a single Integer per key.
	 */
	Map<String, int[]> getKeysMapping();
    KeyableArraySILObject<ELT> clone(final Cloner<ELT> cloner);
    void addAll(final KeyableArraySILObject<ELT> arr, final Cloner<ELT> eltCloner);
}
