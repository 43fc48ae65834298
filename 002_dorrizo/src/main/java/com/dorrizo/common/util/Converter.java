/*
 * Declares a generic single-method contract that turns a source value of type S into a result of
 * type T.
 */
package com.dorrizo.common.util;

public interface Converter<S,T> {
	T convert(S source);
}
