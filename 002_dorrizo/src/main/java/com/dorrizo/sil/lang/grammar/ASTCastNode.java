/*
 * Handles a cast expression with two children: child 0 is a type node giving the target, and child
 * 1 is the expression being cast. check() rejects the cast unless canCastAnyOf accepts the
 * expression's possible types against the target, and it then makes the target the only possible
 * type. interpret() converts the runtime value with to() and adds a style warning when the value's
 * type is already the target.
 */
package com.dorrizo.sil.lang.grammar;

import com.google.common.collect.Sets;
import com.dorrizo.sil.lang.SILProgramWarning;
import com.dorrizo.sil.lang.SILProgrammingWarnings;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTCastNode extends SimpleNode {
	private static final Log LOG = LogFactory.getLog(ASTCastNode.class);

	public ASTCastNode(int id) {
		super(id);
	}

	public Object jjtAccept(SILParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public void interpret() throws SilParseException {
		super.interpret();
		if (LOG.isDebugEnabled())
			LOG.debug(String.format("Interpreting CAST node >>%s<<, line : %d, column %d",
					jjtGetFirstToken().image, jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn));

		try {
			SILValue val = getChild(1).getValue();
			ASTTypeNode target = (ASTTypeNode) getChild(0);
			// At run time the target type is resolved from its name and array dimension through
			// the type instances, while check() asks the type node directly.
			final SILType targetType = getSilContext().getTypeInstances().getType(target.getTypeName(), target.getArrayDim());
			SILValue castedValue = val.to(targetType);

			//check if the cast is really necessary.
			if (val.getType() == targetType) {
				// Types are compared by reference, so the warning appears only when the value's
				// type is the same instance as the target.
				SILProgrammingWarnings.addWarning(SILProgramWarning.Gravity.STYLE, "Cast is not necessary.");
			}

			setValue(castedValue);
		} catch (Throwable t) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
		}
	}

	@Override
	public void check() throws SilParseException {
		super.check();

		// The arity is verified before getChild(1) and getChild(0) are used below.
		if (2 != getNumChildren()) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
					String.format("Internal error: Cast node should have 2 children but has %s", children.length));
		}

		final Set<SILType> varTypes = getChild(1).getPossibleTypes();
		final SILType targetType = ((ASTTypeNode)getChild(0)).getType();
		final Set<SILType> possibleTypes = Sets.newHashSet(targetType);

		// Fails when SILLangUtils.canCastAnyOf returns false for the expression's types against
		// the single target type.
		if (!SILLangUtils.canCastAnyOf(varTypes, possibleTypes))
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
					String.format("Cannot cast %s to %s", varTypes, targetType));

		setPossibleTypes(possibleTypes);
	}
}
