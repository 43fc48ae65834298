package com.dorrizo.sil.lang;

import java.util.List;

/**
 * A SIL array to be known in Java land. The SIL engine will translate SILObject into ArraySILObject
 * if it detects that a SILObject is of the corresponding SILObjectType type.
 *
 */
public interface ArraySILObject<ELT> extends Iterable<ELT> {
	/**
	 * Elements are addressed by int position here. KeyableArraySILObject adds access by string
	 * key.
	 */
	ELT get(int i);
	void add(final ELT elt);
	void set(final int i, final ELT elt);
	int size();
	boolean contains(final ELT element);
	ELT removeElementAt(final int index);
	void removeElement(final ELT elt);
	ArraySILObject<ELT> clone(final Cloner<ELT> cloner);
	void clear();
    List<ELT> getList();
}
