/*
 * Logical AND that short-circuits. interpret does not call super.interpret; it evaluates the right
 * child only when the left value is true, and it turns the chosen side's value into a BOOLEAN.
 * check needs two children with known possible types and takes the result types from checkBinaryOp
 * for AND.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.BinaryOperator;
import com.dorrizo.sil.lang.SILProgrammingWarnings;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTAndNode extends SimpleNode
{
	private static final Log LOG = LogFactory.getLog(ASTAndNode.class);

	public ASTAndNode(final int id)
	{
		super(id);
	}

	@Override
	public Object jjtAccept(final SILParserVisitor visitor, final Object data)
	{
		return visitor.visit(this, data);
	}

	@Override
	public void interpret() throws SilParseException
	{
		// Records the current line and token so any programming warnings raised while evaluating
		// this node are tied to it.
		SILProgrammingWarnings.setupContext(jjtGetFirstToken().beginLine, jjtGetFirstToken().image);

		if(ASTAndNode.LOG.isDebugEnabled())
		{
			ASTAndNode.LOG.debug(String.format("Interpreting AND node >>%s<<, line : %d, column %d", this.jjtGetFirstToken().image, this.jjtGetFirstToken().beginLine,
					this.jjtGetFirstToken().beginColumn));
		}

		try
		{
			// Only the left child is interpreted up front; interpreting every child here would
			// defeat the short circuit.
			getChild(0).interpret();

			final SILValue<?> val1 = getChild(0).getValue();

			// When the left side is false, the right side is never interpreted and its side
			// effects do not happen. The result is the left value converted to BOOLEAN.
			if(!val1.toBoolValue())
			{
				setValue(val1.to(TypeInst.BOOLEAN));
			}
			else
			{
				final SILNode rhsNode = getChild(1);
				rhsNode.interpret();
				// The right-hand result is converted to BOOLEAN.
				setValue(rhsNode.getValue().to(TypeInst.BOOLEAN));
			}
		}
		catch(final Throwable t)
		{
			// Errors from either side, including failed BOOLEAN conversions, are rethrown with
			// this node's position.
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
		}
	}

	@Override
	public void check() throws SilParseException
	{
		super.check();

		// Anything other than exactly two children means a malformed tree, not a user error.
		if(2 != getNumChildren())
		{
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Internal error: And node has only two children");
		}

		// These are null only if a child's check did not set its types; super.check above should
		// have run every child's check.
		final Set<SILType> lhs = getChild(0).getPossibleTypes();
		if(lhs == null)
		{
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Internal Error: LHS type of AND operator cannot be calculated");
		}

		final Set<SILType> rhs = getChild(1).getPossibleTypes();
		if(rhs == null)
		{
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Internal Error: RHS type of AND operator cannot be calculated");
		}

		// Type rules for AND, such as which operand types convert to BOOLEAN, live entirely in
		// SILLangUtils.checkBinaryOp.
		setPossibleTypes(SILLangUtils.checkBinaryOp(BinaryOperator.AND, lhs, rhs));
	}
}
