/*
 * Evaluates a routine call in two phases. check() collects each argument child's set of possible
 * types, in child order, and asks the named routine for the call's result types. interpret()
 * collects each child's value in the same order and stores the routine's execute result as this
 * node's value. In both phases the routine is looked up by name through the context's routine
 * resolver, after the superclass step has run.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.Routine;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is used for calling built-in routines and user-defined routines.
 * This node has multiple children representing the call parameters.
 */
public class ASTCallNode extends SimpleNode {
	private static final Log LOG = LogFactory.getLog(ASTCallNode.class);

	/**
	 * Name used for the resolver lookup in both check() and interpret(); set from outside and
	 * carried over by copy().
	 */
	private String routineName;

	public ASTCallNode(int id) {
		super(id);
	}

	public Object jjtAccept(SILParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	public String getRoutineName() {
		return routineName;
	}

	public void setRoutineName(String routineName) {
		this.routineName = routineName;
	}

	public void interpret() throws SilParseException  {
		super.interpret();

		if (LOG.isDebugEnabled())
			LOG.debug(String.format("Interpreting CALL node >>%s<<, line : %d, column %d",
					jjtGetFirstToken().image, jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn));

		try {
			List<SILValue> plist = new ArrayList<SILValue>();

			// collect values
			for (int i=0; i<getNumChildren(); i++) {
				// The i-th child becomes the i-th argument, so the routine sees parameters in
				// source order.
				plist.add(getChild(i).getValue());
			}
			if (LOG.isDebugEnabled()) LOG.debug(String.format("CALL >>%s<<, parameter list size = %d", getRoutineName(), plist.size()));

			// execute the routine
			setValue(getSilContext().getRoutineResolver().getRoutine(getRoutineName()).execute(getSilContext(), plist));
		} catch (SILThrowException ex) {
			// A SILThrowException is rethrown as it is, so it propagates unchanged instead of
			// being rewrapped by the Throwable branch below.
			throw ex;
		} catch (Throwable t) {
			// Any other failure, including a failed lookup or an exception from execute, is
			// reported with the call's first-token line and column.
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
		}
	}

	@Override
	public void check() throws SilParseException {
		super.check();

		try {
			// find and check the routine call
			List<Set<SILType>> plist = new ArrayList<Set<SILType>>();
			// collect possible types
			for (int i=0; i<getNumChildren(); i++) {
				plist.add(getChild(i).getPossibleTypes());
			}
			final Routine<?> r = getSilContext().getRoutineResolver().getRoutine(getRoutineName());
			setPossibleTypes(r.check(getSilContext(), plist));
		} catch (RoutineNotDefinedException ex) {
			// An undefined routine is reported with the source position. Other SILExceptions are
			// logged and become a SilParseException naming the first token's text.
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, ex);
		} catch (SILException e) {
			LOG.error("SILException on check", e);
			throw new SilParseException(String.format("Routine call failed (%s). message: %s", jjtGetFirstToken().image, e.getMessage()));
		}
	}

	@Override
	public SimpleNode copy(SILContext context, SimpleNode parent) {
		ASTCallNode n = (ASTCallNode) super.copy(context, parent);
		// Carries the routine name onto the node produced by the superclass copy.
		n.routineName = routineName;
		return n;
	}
}
