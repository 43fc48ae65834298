/*
 * Tree node with no behavior of its own beyond dispatching visitors to visit(this).
 */
package com.dorrizo.sil.lang.grammar;

public class ASTIfTrueNode extends SimpleNode
{
	public ASTIfTrueNode(int id) {
		super(id);
	}

	@Override
	public Object jjtAccept(SILParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
