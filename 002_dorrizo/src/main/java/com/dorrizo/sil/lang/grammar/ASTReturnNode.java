/*
 * Implements a return statement as a tree node. Checking requires this node to be the last child
 * of its parent and then checks its own children. Interpreting collects one value per child and
 * throws SILReturnException carrying them, so control leaves the enclosing code by exception
 * rather than by normal completion.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILReturnException;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.value.SILValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTReturnNode extends SimpleNode {
    private static final Log LOG = LogFactory.getLog(ASTReturnNode.class);

    public ASTReturnNode(int id) {
        super(id);
    }

    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    @Override
    public void interpret() throws SilParseException {
        super.interpret();
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Interpreting RETURN node >>%s<<, line : %d, column %d",
                    jjtGetFirstToken().image, jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn));
        }

        // One slot per child, in child order; a bare return with no children yields an empty
        // array.
        SILValue[] retarr = new SILValue[getNumChildren()];
        for (int i = 0; i < getNumChildren(); i++) {
            retarr[i] = getChild(i).getValue();
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("RETURN has %d values to return", retarr.length));
        }

        // Always thrown, so interpret never completes normally; whichever caller catches
        // SILReturnException receives the values.
        throw new SILReturnException(retarr);
    }

    @Override
    public void check() throws SilParseException {
        Node parent = this.jjtGetParent();
        if (parent == null) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Return has no parent node ?!?");
        }

        int myIndex = -1;
        // Finds this node among the parent's children by identity and stops at the first match.
        // Example: a parent with three children and this node at index 1 gives 3 - 1 = 2, which
        // differs from 1, so the position error is reported.
        for (int i = 0; i < parent.jjtGetNumChildren() && myIndex == -1; i++) {
            if (parent.jjtGetChild(i) == this) {
                myIndex = i;
            }
        }

        if (parent.jjtGetNumChildren() - 1 != myIndex) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Return is not the last statement in a sequence / block");
        }

        for (int i = 0; i < getNumChildren(); i++) {
            getChild(i).check();
        }
    }
}
