/*
 * Equality comparison node; operand handling comes from ASTBinaryOpNode, and this class only
 * supplies BinaryOperator.EQ through op() plus its own visitor dispatch.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.BinaryOperator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTEqNode extends ASTBinaryOpNode {
    private static final Log LOG = LogFactory.getLog(ASTEqNode.class);

    public ASTEqNode(int id) {
        super(id);
    }

    /**
     * Accept the visitor.
     */
    @Override
    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    @Override
    protected BinaryOperator op() {
        return BinaryOperator.EQ;
    }
}
