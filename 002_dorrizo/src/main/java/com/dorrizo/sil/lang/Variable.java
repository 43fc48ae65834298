/*
 * Defines a named SIL variable holding a typed value, which may be constant; setAccessedValue
 * writes either the whole value or one reached through accessor nodes.
 */
package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.grammar.ASTAccessorExecutorNode;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.Serializable;
import java.util.List;

public interface Variable<T> extends Serializable {

    public String getName();

    public SILType<T> getType();

    public SILValue<T> getValue();

    public void setValue(SILValue value);

    public boolean isConstant();

    public void setAccessedValue(SILValue newValue, List<ASTAccessorExecutorNode> accessors);
}
