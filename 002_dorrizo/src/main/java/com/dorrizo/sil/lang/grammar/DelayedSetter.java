/*
 * Single-method callback receiving a SILValue together with a list of ASTAccessorExecutorNode
 * accessors.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;

public interface DelayedSetter {
    void setValue(SILValue value, List<ASTAccessorExecutorNode> accessors);
}
