/*
 * Parse tree node with no behaviour of its own beyond dispatching itself to a SILParserVisitor.
 */
package com.dorrizo.sil.lang.grammar;

public class ASTUdrBlock  extends SimpleNode {
    public ASTUdrBlock(int id) {
        super(id);
    }

    public ASTUdrBlock(SILParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(SILParserVisitor visitor, Object data){ 
        return visitor.visit(this, data); 
    }

}
