package com.dorrizo.sil.lang.type;

import com.dorrizo.sil.lang.FieldAccessor;

/**
 * Creates accessors on request; DefaultStructSILType keeps its factories in one list shared by all
 * instances.
 */
public interface FieldAccessorFactory<TGT> {
	/**
	 * Creates and returns a field accessor for given field name. Could be a {@link StructSILType}
	 * field, a class POJO field or any other, depending on TGT type. It should throw an 
	 * UnsupportedSILOperation if the field is invalid. If the field is valid but the result type
	 * unknown at compile time, return a {@link PolymorphicFieldAccessor}
	 */
	<RET> FieldAccessor<TGT, RET> create(String fieldName);
}
