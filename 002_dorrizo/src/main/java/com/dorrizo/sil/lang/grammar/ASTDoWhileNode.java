package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILProgramWarning;
import com.dorrizo.sil.lang.SILProgrammingWarnings;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * SYNTAX:
 * do {
 * 	<statement-list>
 * } while(<boolean-expression>);
 *
 * The loop continues only while <boolean-expression> has a value, is a BOOLEAN, is not an array
 * and evaluates to true.
 * </pre>
 */
public class ASTDoWhileNode extends SimpleNode {
	private static final Log LOG = LogFactory.getLog(ASTDoWhileNode.class);

	public ASTDoWhileNode(int id) {
		super(id);
	}

	@Override
	public void check() throws SilParseException {
		// sanity based on first two children
		if (getNumChildren() != 2) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
					"Incorrect usage of do-while statement!");
		}

		super.check();
	}

	@Override
	public void interpret() throws SilParseException {
		/*
			Setup warnings context for the upcoming programming warnings.
		*/
		SILProgrammingWarnings.setupContext(jjtGetFirstToken().beginLine, jjtGetFirstToken().image);

		// The style check runs on every interpretation, not during check().
		checkBlock();

		final SILNode condition = getChild(1); //boolean-expression node
		final SILNode block = getChild(0); //block node

		if (LOG.isDebugEnabled())
			LOG.debug(String.format("Interpreting DO-WHILE node >>%s<<, line : %d, column %d", jjtGetFirstToken().image, jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn));

		// This counter only feeds debug logging; the loop has no iteration limit.
		int loopCounter = 0; //# of while-loop iterations
		boolean conditionValue = false; //result of boolean-expression evaluation

		// The body always runs at least once, and the condition is evaluated after each pass.
		do {
			loopCounter++;
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("[%d]DO-WHILE statement : TRUE, interpreting main block.", loopCounter));

			block.interpret(); //interpret body block

			condition.interpret(); //interpret condition

			//now check if SILNode condition(i.e the boolean-expression) has the expected boolean value;
			try {
				// A null, non-BOOLEAN or array condition ends the loop without an error. The &&
				// order makes sure toBoolValue() is reached only for a non-null, non-array
				// BOOLEAN.
				conditionValue = (!condition.getValue().isNull()) && condition.getValue().getType().equals(TypeInst.BOOLEAN) && (!condition.getValue().isArray()) && condition.getValue().toBoolValue();
			} catch (Throwable t) {
				SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
			}
		} while (conditionValue);


		if (LOG.isDebugEnabled())
			LOG.debug(String.format("DO-WHILE statement: ended after %d steps", loopCounter));
	}

	@Override
	public Object jjtAccept(SILParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	/*
		If DO-WHILE preamble does not look like
			do { ... } while (<boolean-expression>);
		then a style warning is displayed.
	*/
	private void checkBlock() {
		final SILNode node = getChild(0);

		if (!(node instanceof ASTBlock)) {
			SILProgrammingWarnings.addWarning(SILProgramWarning.Gravity.STYLE,
					"Instructions for the do-while statement should be defined in a code block delimited by braces.");
		}
	}
}
