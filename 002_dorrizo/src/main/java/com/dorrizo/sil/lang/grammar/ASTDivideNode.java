/*
 * Division operator node. It only supplies BinaryOperator.DIV through op() and its visitor hook,
 * and inherits everything else from ASTBinaryOpNode.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.BinaryOperator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTDivideNode extends ASTBinaryOpNode {
	private static final Log LOG = LogFactory.getLog(ASTDivideNode.class);

	public ASTDivideNode(int id) {
		super(id);
	}

	public Object jjtAccept(SILParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	protected BinaryOperator op() {
		return BinaryOperator.DIV;
	}
}
