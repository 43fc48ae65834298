/*
 * Shared base for the pre- and post-increment and decrement nodes. Check demands a single child
 * whose possible types include NUMBER and fixes the result type to NUMBER. isIncrement chooses the
 * direction for subclasses, and copy carries it over.
 */
package com.dorrizo.sil.lang.grammar;

import com.google.common.collect.Sets;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;

import java.util.Set;

public abstract class ASTUnaryIncrDecrNode extends SimpleNode {
    /**
     * True for increment, false for decrement; protected so subclasses read it directly.
     */
    protected boolean isIncrement;

    public ASTUnaryIncrDecrNode(int id) {
        super(id);
    }

    public ASTUnaryIncrDecrNode(SILParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        // Here this has the static type ASTUnaryIncrDecrNode, so subclasses that do not override
        // this method reach the visitor's overload for this base type.
        return visitor.visit(this, data);
    }

    @Override
    public void check() throws SilParseException {
        super.check();
        if (1 != getNumChildren()) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, String.format("Internal error: ASTUnaryPreIncrDecrNode node must have only one children but got %s", getNumChildren()));
        }

        Set<SILType> expr = getChild(0).getPossibleTypes();
        if (null == expr) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, String.format("Internal Error: Expression type for %s node is NULL", getChild(0)));
        }

        // A child with several possible types passes as long as NUMBER is one of them.
        if (!expr.contains(TypeInst.NUMBER)) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, String.format("Internal Error: Expression type for %s is node not a number", getChild(0)));
        }

        setPossibleTypes(Sets.newHashSet(TypeInst.NUMBER));
    }

    public boolean isIncrement() {
        return isIncrement;
    }

    public void setIncrement(boolean isIncrement) {
        this.isIncrement = isIncrement;
    }

    @Override
    public SimpleNode copy(SILContext context, SimpleNode parent) {
        ASTUnaryIncrDecrNode incrDecrNodeCopy = (ASTUnaryIncrDecrNode) super.copy(context, parent);
        incrDecrNodeCopy.isIncrement = isIncrement;
        return incrDecrNodeCopy;
    }
}
