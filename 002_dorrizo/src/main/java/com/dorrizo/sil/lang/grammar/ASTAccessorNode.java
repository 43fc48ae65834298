/*
 * Two-child node: child 0 is the operand and child 1 the accessor executor applied to it. check
 * and interpret evaluate the operand and hand its possible types or value to the executor.
 * setValue passes an assignment down through nested accessors to the base operand.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.ArrayList;
import java.util.List;

public class ASTAccessorNode extends SimpleNode implements DelayedSetter
{
	public ASTAccessorNode(final int id)
	{
		super(id);
	}

	public ASTAccessorNode(final SILParser p, final int id)
	{
		super(p, id);
	}

	@Override
	public Object jjtAccept(final SILParserVisitor visitor, final Object data)
	{
		return visitor.visit(this, data);
	}

	@Override
	public void setValue(final SILValue newValue)
	{
		setValue(newValue, null);
	}

	@Override
	public void setValue(final SILValue newValue, final List<ASTAccessorExecutorNode> accessors)
	{
		@SuppressWarnings("unchecked")
		List<ASTAccessorExecutorNode> delayedAccessors = accessors;
		if(delayedAccessors == null)
		{
			delayedAccessors = new ArrayList<ASTAccessorExecutorNode>();
		}

		// Each level puts its own accessor at the front of the list. For a.b.c, the outer node
		// builds [.c], the inner one makes it [.b, .c], and the base receives the accessors in
		// order from itself outward. The caller's list is changed in place.
		delayedAccessors.add(0, (ASTAccessorExecutorNode) getChild(1));

		@SuppressWarnings("unchecked")
		final DelayedSetter leftSide = (DelayedSetter) getChild(0);
		leftSide.setValue(newValue, delayedAccessors);
	}

	@Override
	public void interpret() throws SilParseException
	{
		super.interpret();

		try
		{
			final ASTAccessorExecutorNode accessorExecutorNode = (ASTAccessorExecutorNode) getChild(1);
			// super.interpret has already evaluated both children, so child 0's value is ready
			// here.
			accessorExecutorNode.interpretForTarget(getChild(0).getValue());
			this.jjtSetValue(accessorExecutorNode.getValue());
		}
		catch(final Throwable t)
		{
			// Any failure, including a bad cast of child 1, is reported with this node's
			// first-token position.
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
		}
	}

	@Override
	public void check() throws SilParseException
	{
		super.check();

		try
		{
			final ASTAccessorExecutorNode accessorExecutorNode = (ASTAccessorExecutorNode) getChild(1);
			// The operand's types must be computed first; super.check above does that.
			accessorExecutorNode.checkForTarget(getChild(0).getPossibleTypes());
			setPossibleTypes(accessorExecutorNode.getPossibleTypes());
		}
		catch(final Throwable t)
		{
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
		}
	}
}
