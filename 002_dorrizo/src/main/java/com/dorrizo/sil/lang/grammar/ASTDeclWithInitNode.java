/*
 * Declares a variable with an initializer. Child 0 is the declaration and child 1 is the
 * initializer expression. check() verifies that the initializer's possible types can be cast to
 * the variable's types. interpret() converts the initializer's value to the declared type and
 * assigns it through the declaration node.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTDeclWithInitNode extends SimpleNode {
	private static final Log LOG = LogFactory.getLog(ASTDeclWithInitNode.class);

	public ASTDeclWithInitNode(int id) {
		super(id);
	}

	@Override
	public void interpret() throws SilParseException {
		super.interpret();

		try {
			// execute the assignment of the init value to the variable
			final SILNode leftNode = getChild(0);
			// The left value is read only for its type. The result is stored with
			// leftNode.setValue, which for a declaration node passes to its field child.
			final SILValue<?> leftValue = leftNode.getValue();

			final SILNode rightNode = getChild(1);
			final SILValue<?> rightValue = rightNode.getValue();

			// get value in the type required
			leftNode.setValue(rightValue.to(leftValue.getType()));
		} catch (Throwable t) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
		}
	}

	@Override
	public void check() throws SilParseException {
		super.check();

		// This count check runs after super.check(), so children are checked before the arity is
		// confirmed.
		if (getNumChildren() != 2) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
					"Incorrect declaration of a variable!");
		}

		// Get possible types and see if there is a common element
		final Set<SILType> variablePossibleTypes = getChild(0).getPossibleTypes();
		final Set<SILType> initPossibleTypes = getChild(1).getPossibleTypes();

		if (!SILLangUtils.canCastAnyOf(initPossibleTypes, variablePossibleTypes)) {
			// The name shown is the raw field name of child 0's second child, which is cast to
			// ASTFieldNode.
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
					String.format("Variable %s cannot be initialized with type %s", ((ASTFieldNode) getChild(0).getChild(1)).getRawFieldName(), initPossibleTypes));

		}
	}
}
