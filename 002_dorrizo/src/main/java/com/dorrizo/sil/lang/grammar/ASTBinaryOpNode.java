/*
 * Subclasses only name their operator through op(). interpret evaluates the left child, then the
 * right, and lets the left value run executeBinaryOp with that operator. check needs exactly two
 * children with known possible types and asks SILLangUtils.checkBinaryOp for the result types,
 * turning any failure into an error that carries this node's first-token position.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.BinaryOperator;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for binary operator nodes (+, -, *, / etc.).
 */
public abstract class ASTBinaryOpNode extends SimpleNode
{
    private static final Log LOG = LogFactory.getLog(ASTBinaryOpNode.class);

    protected ASTBinaryOpNode(final SILParser p, final int id)
    {
        super(p, id);
    }

    protected ASTBinaryOpNode(final int id)
    {
        super(id);
    }

    @Override
    public void interpret() throws SilParseException
    {
        // interpret does not call super.interpret; the children are evaluated one at a time below
        // so the order of their side effects is fixed.
        if(ASTBinaryOpNode.LOG.isDebugEnabled())
        {
            ASTBinaryOpNode.LOG.debug(String.format("Interpreting %s node >>%s<<, line : %d, column %d", op().name(), jjtGetFirstToken().image, jjtGetFirstToken().beginLine,
                    jjtGetFirstToken().beginColumn));
        }

        try
        {
            final SILNode lhs = getChild(0);
            final SILNode rhs = getChild(1);

            lhs.interpret();
            // The left operand is captured before the right side runs, so work done while
            // evaluating the right child comes after the left value is taken.
            final SILValue<Object> lhsValue = lhs.getValue().clone();
            rhs.interpret();
            final SILValue<Object> rhsValue = rhs.getValue().clone();

            // The operation is dispatched on the left value, which receives the operator and the
            // right value.
            this.setValue(lhsValue.executeBinaryOp(op(), rhsValue));
        }
        catch(final Throwable t)
        {
            // Any failure, such as an operation the value types do not support, is reported at
            // this node's first token.
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
        }
    }

    @Override
    public void check() throws SilParseException
    {
        super.check();

        // Exactly two children are expected; anything else is treated as an internal error.
        if(2 != getNumChildren())
        {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, String.format("Internal error: %s node must have only two children", op().name()));
        }

        final Set<SILType> lhs = getChild(0).getPossibleTypes();
        if(lhs == null)
        {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, String.format("Internal Error: LHS type of %s operator is NULL", op().name()));
        }

        final Set<SILType> rhs = getChild(1).getPossibleTypes();
        if(rhs == null)
        {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, String.format("Internal Error: RHS type of %s operator is NULL", op().name()));
        }

        Set<SILType> possibleTypes = null;

        try
        {
            // checkBinaryOp can reject the pair either by throwing SILException, handled just
            // below, or by returning null, handled after that.
            possibleTypes = SILLangUtils.checkBinaryOp(op(), lhs, rhs);

        }
        catch(final SILException e)
        {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, e);
        }

        if(possibleTypes == null)
        {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, String.format("Incompatible types LHS %s and RHS %s for operator %s", lhs, rhs, op().name()));
        }

        setPossibleTypes(possibleTypes);
    }

    /**
     * Used both to run the operation and to name it in log and error messages.
     */
    protected abstract BinaryOperator op();
}
