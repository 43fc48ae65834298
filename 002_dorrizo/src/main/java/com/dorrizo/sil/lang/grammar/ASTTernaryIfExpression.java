/*
 * Evaluates condition ? a : b. Checking validates the three operands and narrows the result type
 * to the types both branches share. Interpreting evaluates the condition and then only the chosen
 * branch, copying that branch's value onto this node.
 */
package com.dorrizo.sil.lang.grammar;

import com.google.common.collect.Sets;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Set;

/**
 * <p/>
 * This is the ternary if expression node It represents statement in the form <i>condition ? true_value : false_value<i/>
 */
public class ASTTernaryIfExpression extends SimpleNode {
    public ASTTernaryIfExpression(int id) {
        super(id);
    }

    public ASTTernaryIfExpression(SILParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    @Override
    public void check() throws SilParseException {
        super.check();

        if (3 != getNumChildren()) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Internal error: Ternary node has only 3 children");
        }

        // The condition passes when BOOLEAN is among its possible types, even if the set also
        // holds other types.
        Set<SILType> cond = getChild(0).getPossibleTypes();
        if (null == cond || !cond.contains(TypeInst.BOOLEAN)) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Internal Error: condition type of ternary operator is NULL");
        }

        Set<SILType> trueValueTypes = getChild(1).getPossibleTypes();
        if (null == trueValueTypes) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Internal Error: true value type of ternary operator is NULL");
        }
        Set<SILType> falseValueTypes = getChild(2).getPossibleTypes();
        if (null == falseValueTypes) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Internal Error: false value type of ternary operator is NULL");
        }

        // Result types are those both branches can produce, e.g. {NUMBER, STRING} and {NUMBER}
        // give {NUMBER}. Guava returns a view backed by the two sets, and an empty result is not
        // rejected here.
        setPossibleTypes(Sets.intersection(trueValueTypes, falseValueTypes));
    }

    @Override
    public void interpret() throws SilParseException {
        SILNode conditionNode = getChild(0);
        conditionNode.interpret();
        SILValue condition = conditionNode.getValue();

        // Only one branch is interpreted, so the other branch's side effects never happen.
        if (condition.toBoolValue()) {
            SILNode trueNode = getChild(1);
            trueNode.interpret();
            setValue(trueNode.getValue());
        } else {
            SILNode falseNode = getChild(2);
            falseNode.interpret();
            setValue(falseNode.getValue());
        }
    }
}
