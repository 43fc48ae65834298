package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.value.SILValue;

import java.util.Set;

/**
 * This class abstracts an object's accessor based on numeric or string indexes. You can imagine, for
 * example, a Map class accessed using the array syntax.
 *
 */
public interface IndexedAccessor<TGT> {

	/**
	 * Retrieves a field value associated to a numeric or string index. The key argument will be a string
	 * or number depending on the syntax used.
	 *
	 * @param target The object from which the field will be accessed.
	 * @param key The index value. Can be numeric or string.
	 *
	 * @return The field value.
	 */
	SILValue get(final TGT target, SILValue key);

    /**
     * Every type get may return, so an indexed access can be type-checked without a target value.
     */
    Set<SILType> getPossibleReturnTypes();
}
