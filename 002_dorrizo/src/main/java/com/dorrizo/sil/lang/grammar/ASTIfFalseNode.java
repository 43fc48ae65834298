/*
 * A plain SimpleNode subtype whose only own behaviour is routing visitors to its own visit
 * overload.
 */
package com.dorrizo.sil.lang.grammar;

public class ASTIfFalseNode extends SimpleNode {
    public ASTIfFalseNode(int id) {
        super(id);
    }

    /**
     * Accept the visitor.
     */
    @Override
    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
