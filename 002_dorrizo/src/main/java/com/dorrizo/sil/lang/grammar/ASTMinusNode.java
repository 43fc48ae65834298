/*
 * Subtraction node: evaluation and checking are inherited from ASTBinaryOpNode, and this class
 * only supplies BinaryOperator.MINUS through op() and its own visitor dispatch.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.BinaryOperator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTMinusNode extends ASTBinaryOpNode {
	private static final Log LOG = LogFactory.getLog(ASTMinusNode.class);

    public ASTMinusNode(int id) {
        super(id);
    }

    @Override
    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

	@Override
	protected BinaryOperator op() {
		return BinaryOperator.MINUS;
	}
}
