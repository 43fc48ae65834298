/*
 * Declares a one-operand operation mapping a T operand to a RET result.
 */
package com.dorrizo.sil.lang;

public interface UnaryOperation<T, RET> extends Operation<RET> {

    @Override
    public SILType<RET> getResultType();

    public RET execute(T operand);
}
