/*
 * Assignment node. Child 0 is the target and child 1 is the value. interpret evaluates both, gets
 * the stored value from calculateAttribValue, and writes it through the target node's setValue.
 * check confirms the right side can be cast to the left side and that the target variable is not
 * constant. Compound-assignment subclasses override only calculateAttribValue and
 * checkAttribValues.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.Variable;
import com.dorrizo.sil.lang.VariableNotDefinedException;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTAttribNode extends SimpleNode
{
    private static final Log LOG = LogFactory.getLog(ASTAttribNode.class);

    public ASTAttribNode(final int id)
    {
        super(id);
    }

    @Override
    public void interpret() throws SilParseException
    {
        // The target is interpreted too, because its current value supplies the type the right
        // side is converted to.
        super.interpret(); // Interpret all the children 

        final SILNode lhsNode = getChild(0);
        final SILNode rhsNode = getChild(1);

        final SILValue<?> lhs = lhsNode.getValue();
        final SILValue<?> rhs = rhsNode.getValue();

        if(ASTAttribNode.LOG.isDebugEnabled())
        {
            // The debug text walks to the target field node, so it needs the same tree shape that
            // check relies on.
            ASTAttribNode.LOG.debug(String.format("Interpreting ATTRIB node >>%s<<, line : %d, column %d; setting variable >>%s<< to value >>%s<<", this.jjtGetFirstToken().image,
                    this.jjtGetFirstToken().beginLine, this.jjtGetFirstToken().beginColumn, getFieldNodeChild(this).getFieldName(), rhs.toStringValue()));
        }

        try
        {
            // Writing goes through the target node, so a field, a declaration or an accessor chain
            // each stores the value in its own way.
            lhsNode.setValue(calculateAttribValue(lhs, rhs));
        }
        catch(final Throwable t)
        {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
        }
    }

    @Override
    public void check() throws SilParseException
    {
        super.check();

        if(2 != getNumChildren())
        {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Internal error: Attrib node has only two children");
        }

        try
        {
            // Subclasses change what is compared here: they first pass the operand types through
            // their operator check.
            checkAttribValues(getChild(0).getPossibleTypes(), getChild(1).getPossibleTypes());
        }
        catch(final Throwable t)
        {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
        }

        //Verify that no variable marked 'const' is to be modified by this node
        checkConstFieldNode(getFieldNodeChild(this));
    }

    protected void checkAttribValues(final Set<SILType> lhs, final Set<SILType> rhs)
    {
        // Only the candidate sets are compared; the exact run-time types are settled by the
        // conversion in calculateAttribValue.
        if(!SILLangUtils.canCastAnyOf(rhs, lhs))
        {
            final String msg = String.format("Incompatible possible types for ATTRIB: LHS = %s, RHS = %s", lhs, rhs);
            ASTAttribNode.LOG.error(msg);
            throw new SILException(msg);
        }
    }

    protected SILValue<?> calculateAttribValue(final SILValue<?> lhs, final SILValue<?> rhs)
    {
        // The value always takes the target's current run-time type, whatever type the right side
        // produced.
        return (rhs.to(lhs.getType()));
    }

    private void checkConstFieldNode(final ASTFieldNode field)
    {
        final String fieldName = field.getRawFieldName();
        try
        {
            // A variable not yet in scope throws VariableNotDefinedException, which is caught
            // below.
            final Variable var = getSilContext().getVariableResolver().getVariable(fieldName);
            if(var.isConstant())
            {
                SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, String.format("Cannot change constant variable >>%s<<", fieldName));
            }
        }
        catch(final VariableNotDefinedException ex)
        {
            //The variable is not defined yet (e.g. it is being declared here), so there is nothing to check
        }
    }

    /**
     * Walks down the leftmost children to the field being assigned. A field node is returned as
     * is; a declaration holds its field as child 1; any other node, such as an accessor, is
     * searched through its child 0. For an assignment to a.b, the walk goes Accessor to Field a.
     */
    private ASTFieldNode getFieldNodeChild(final SILNode node)
    {
        final SILNode childNode = node.getChild(0);
        if(childNode instanceof ASTFieldNode)
        {
            return (ASTFieldNode) childNode;
        }
        else if(childNode instanceof ASTDeclNode)
        {
            return (ASTFieldNode) childNode.getChild(1);
        }

        return getFieldNodeChild(childNode);
    }
}
