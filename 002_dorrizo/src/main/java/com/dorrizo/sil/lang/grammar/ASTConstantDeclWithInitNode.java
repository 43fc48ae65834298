/*
 * Declares a constant with an initializer. Child 0 is the declaration, whose own child 1 is the
 * field node naming the variable, and child 1 is the initializer expression. check() rejects the
 * pair when canCastAnyOf returns false. interpret() converts the initializer to the declared
 * value's type.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Set;

public class ASTConstantDeclWithInitNode extends SimpleNode {
	public ASTConstantDeclWithInitNode(final int id) {
		super(id);
	}

	@Override
	public void check() throws SilParseException {
		super.check();

		if (getNumChildren() != 2) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
					"Incorrect declaration of a constant variable!");
		}

		// Get possible types and see if there is a common element
		final Set<SILType> variablePossibleTypes = getChild(0).getPossibleTypes();
		final Set<SILType> initPossibleTypes = getChild(1).getPossibleTypes();

		if (!SILLangUtils.canCastAnyOf(initPossibleTypes, variablePossibleTypes)) {
			// The variable name in the message is read from child 0's second child, which must be
			// an ASTFieldNode.
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
					String.format("Variable %s cannot be initialized with type %s", ((ASTFieldNode) getChild(0).getChild(1)).getRawFieldName(), initPossibleTypes));

		}
	}

	@Override
	public void interpret() throws SilParseException {
		super.interpret();

		try {
			// execute the assignment of the init value to the variable
			final SILNode leftNode = getChild(0);
			// The converted value is written through the declared value object's setValue, not
			// through the node's setValue.
			final SILValue leftValue = leftNode.getValue();

			final SILNode rightNode = getChild(1);
			final SILValue rightValue = rightNode.getValue();

			// get value in the type required
			leftValue.setValue(rightValue.to(leftValue.getType()));
		} catch (Throwable t) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
		}
	}
}
