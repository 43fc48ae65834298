/*
 * Runs an if statement whose children are the condition, the main node and an optional else node.
 * During interpretation it first adds style warnings for branches whose first statement is not a
 * braced block. It then evaluates the condition and interprets at most one branch. check only
 * accepts two or three children, which interpret relies on when it reads children 0 and 1.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILProgramWarning;
import com.dorrizo.sil.lang.SILProgrammingWarnings;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTIfNode extends SimpleNode {
	private static final Log LOG = LogFactory.getLog(ASTIfNode.class);

	public ASTIfNode(int id) {
		super(id);
	}

	@Override
	public Object jjtAccept(SILParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public void interpret() throws SilParseException {
		SILNode condition = getChild(0);
		SILNode mainNode = getChild(1);
		// A third child exists only for if-else; a null here means a false condition runs nothing.
		SILNode elseNode = (getNumChildren() > 2) ? getChild(2) : null;

		// An empty main node gets no style check; the context is set to the if token just before
		// checkBlock, which may add a warning.
		if (mainNode.getNumChildren() > 0) {
			SILProgrammingWarnings.setupContext(this.jjtGetFirstToken().beginLine,
					this.jjtGetFirstToken().image);
			checkBlock(mainNode.getChild(0));
		}

		if (elseNode != null && elseNode.getNumChildren() > 0) {
			SILNode ifFalse = elseNode.getChild(0);

			// The else warning context uses the first token of the else statement and the fixed
			// label "else".
			SILProgrammingWarnings.setupContext(
					ifFalse.jjtGetFirstToken().beginLine, "else");
			checkBlock(ifFalse);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(String
					.format("Interpreting IF node >>%s<<, line : %d, column %d",
							this.jjtGetFirstToken().image,
							this.jjtGetFirstToken().beginLine,
							this.jjtGetFirstToken().beginColumn));
		}

		condition.interpret();

		boolean conditionValue = false;
		try {
			// the condition is TRUE only for a non-null, non-array BOOLEAN
			// value that is true; anything else is taken as FALSE
			conditionValue = !condition.getValue().isNull()
					&& condition.getValue().getType()
							.equals(TypeInst.BOOLEAN)
					&& !condition.getValue().isArray()
					&& condition.getValue().toBoolValue();
		} catch (Throwable t) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine,
					jjtGetFirstToken().beginColumn, t);
		}

		// With a condition that yields the integer 1, the type test fails, conditionValue stays
		// false, and the else branch runs if present.
		if (conditionValue) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("IF condition : TRUE, interpreting main block.");
			}
			// The whole main node is interpreted, although checkBlock looked only at its first
			// child.
			mainNode.interpret();
		} else if (elseNode != null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("IF condition : FALSE, interpreting else block.");
			}
			elseNode.interpret();
		}

	}

	/**
	 * If check is redefined it must call super.check() because this method is
	 * responsible of checking all children for statements like 'a=b where a is
	 * not defined!'
	 */
	@Override
	public void check() throws SilParseException {
		super.check();

		// Exactly two (if) or three (if-else) children are accepted; with fewer, getChild(1) in
		// interpret would have no node to read.
		if (getNumChildren() != 2 && getNumChildren() != 3) {
			SILUtils.throwAway(this.jjtGetFirstToken().beginLine,
					this.jjtGetFirstToken().beginColumn,
					"Incorrect declaration of a variable!");
		}

	}

	/**
	 * Only adds a STYLE warning when the node is not an ASTBlock, so an unbraced single statement
	 * still executes.
	 */
	private void checkBlock(SILNode node) {
		if (!(node instanceof ASTBlock)) {
			SILProgrammingWarnings
					.addWarning(
							SILProgramWarning.Gravity.STYLE,
							"Instructions for the if-else statement should be defined in a code block delimited by braces.");
		}

	}
}
