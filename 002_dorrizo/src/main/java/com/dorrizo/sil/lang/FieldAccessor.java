/*
 * Operation that reads a single field value from a target object.
 */
package com.dorrizo.sil.lang;

public interface FieldAccessor <TGT, RET> extends Operation<RET> {
	RET get(final TGT target);
}
