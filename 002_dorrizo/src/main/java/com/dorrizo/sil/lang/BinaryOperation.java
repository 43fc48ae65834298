/*
 * Operation that combines a left and right operand into one result.
 */
package com.dorrizo.sil.lang;

public interface BinaryOperation <LHS, RHS, RET> extends Operation<RET> {
	RET execute(final LHS lhs, final RHS rhs);
}
