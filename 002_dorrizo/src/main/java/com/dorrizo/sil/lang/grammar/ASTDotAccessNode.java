/*
 * Abstract base for dot access nodes that stores the accessor name text; subclasses decide how
 * that name is applied to a target.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILContext;

/**
 * Represents a type field accessor or a type method call
 */
public abstract class ASTDotAccessNode extends ASTAccessorExecutorNode {
	/**
	 * Raw accessor name as set by the parser. Subclasses may reinterpret it through an overriding
	 * getter.
	 */
	private String accessorName;

	public ASTDotAccessNode(int id) {
		super(id);
	}

	public ASTDotAccessNode(SILParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(SILParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	public void setAccessorName(String accessorName) {
		this.accessorName = accessorName;
	}

	public String getAccessorName() {
		return accessorName;
	}

	@Override
	public SimpleNode copy(final SILContext context, final SimpleNode parent) {
		final ASTDotAccessNode dotAccessNodeCopy = (ASTDotAccessNode)super.copy(context, parent);
		// Carries the accessor name onto the node produced by the superclass copy.
		dotAccessNodeCopy.accessorName = accessorName;
		return dotAccessNodeCopy;
	}
}
