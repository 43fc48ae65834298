/*
 * Compound assignment that subtracts: the left value's minus result is stored in the left side's
 * type.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.BinaryOperator;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Set;

public class ASTAttribOpMinusNode extends ASTAttribNode
{
    public ASTAttribOpMinusNode(final int id)
    {
        super(id);
    }

    @Override
    protected SILValue<?> calculateAttribValue(final SILValue<?> leftSide, final SILValue<?> rightSide)
    {
        final SILValue<?> ret = leftSide.minus(rightSide);
        return super.calculateAttribValue(leftSide, ret);
    }

    @Override
    protected void checkAttribValues(final Set<SILType> lhs, final Set<SILType> rhs)
    {
        // The MINUS result types, not the raw right-hand types, must be castable to the left side.
        super.checkAttribValues(lhs, SILLangUtils.checkBinaryOp(BinaryOperator.MINUS, lhs, rhs));
    }
}
