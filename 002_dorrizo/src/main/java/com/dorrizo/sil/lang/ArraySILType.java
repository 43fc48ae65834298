package com.dorrizo.sil.lang;

import java.util.Iterator;
import java.util.Set;

/**
 * A SIL array type to be known in Java land. The SIL engine will translate SILType into ArraySILType
 * if it detects that a SILType is of the corresponding SILObjectType type.
 *
 */
public interface ArraySILType<ARRT, ELT> extends SILType<ARRT> {
	Cloner<ELT> getElementCloner();
	ELT get(final int index, final ARRT baseObject);
	/**
	 * The setters return an ARRT, so callers should keep the returned object rather than assume
	 * obj was changed in place.
	 */
	ARRT set(final int index, final ELT element, final ARRT obj);
	ELT get(final String key, final ARRT baseObject);
	ARRT set(final String key, final ELT element, final ARRT obj);
    SILType<ELT> getInnerType();
    SILType getBaseType(); // Is Array Of Array Of ....
	int size(ARRT obj);
	boolean contains(final ELT element, final ARRT arr);
	int indexOf(final ELT element, final ARRT arr);
	Set<String> keySet(final ARRT arr);
	Iterator<ELT> iterator(final ARRT arr);
}
