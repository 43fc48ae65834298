package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.value.SILValue;

/**
 * Like FieldAccessor, but the property is computed from SILValue arguments, which may be none.
 */
public interface FunctionAccessor <TGT, RET> extends Operation<RET> {

	/**
	 * Executes a function to retrieve a property associated to an object.
	 *
	 * @param target The object from which the field will be accessed.
	 * @param arguments The function's arguments.
	 *
	 * @return The field value.
	 */
	RET execute(final TGT target, final SILValue... arguments);
}
