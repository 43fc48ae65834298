/*
 * Negates the value of its single child. Check derives the possible result types from the child's
 * types through SILLangUtils.checkUnaryOp for MINUS, and interpret stores the child's minus()
 * result on this node. Failures in either step are passed with the node's position to
 * SILUtils.throwAway.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.UnaryOperator;
import com.dorrizo.sil.lang.utils.SILLangUtils;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Negates the child value and sets it to this node.
 */
public class ASTUnaryMinusNode extends SimpleNode {
    private static final Log LOG = LogFactory.getLog(ASTUnaryMinusNode.class);

    public ASTUnaryMinusNode(int id) {
        super(id);
    }

    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    @Override
    public void interpret() throws SilParseException {
        super.interpret();

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Interpreting UNARY MINUS node >>%s<<, line : %d, column %d",
                    jjtGetFirstToken().image, jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn));
        }

        try {
            // Any Throwable raised while reading or negating the value, runtime errors included,
            // is reported at this node's first token position.
            setValue(getChild(0).getValue().minus());
        } catch (Throwable t) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
        }
    }

    @Override
    public void check() throws SilParseException {
        super.check();
        // The single child is the operand; any other count is reported as an internal error.
        if (1 != getNumChildren()) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Internal error: UNARY MINUS node must have only one child");
        }

        Set<SILType> possibleTypes = getChild(0).getPossibleTypes();
        if (null == possibleTypes) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Internal error: UNARY MINUS node has NULL child");
        }

        try {
            // checkUnaryOp decides which child types allow negation and what type they yield; its
            // SILException is reported at this node's position.
            setPossibleTypes(SILLangUtils.checkUnaryOp(UnaryOperator.MINUS, possibleTypes));
        } catch (SILException e) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, e);
        }

    }
}
