package com.dorrizo.sil.lang.grammar;

import com.google.common.collect.Sets;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.Variable;
import com.dorrizo.sil.lang.VariableImpl;
import com.dorrizo.sil.lang.value.SILValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents <variable-declaration> syntactic unit:
 * <ul>
 * <li>children represent variable type and variable name (a field node).</li>
 * <li>this node is an identifier, so it does not have a value on its own.</li>
 * <li>the variable value can be set but the assignment is done at the parent level
 * via {@link #setValue} call.</li>
 * </ul>
 */
public class ASTDeclNode extends SimpleNode {
	private static final Log LOG = LogFactory.getLog(ASTDeclNode.class);

	public ASTDeclNode(int id) {
		super(id);
	}

// This node does not have a value, so the accessors are delegated
// to the second child.
	@Override
	public void setValue(SILValue value) {
		getChild(1).setValue(value);
	}

	@Override
	public <T> SILValue<T> getValue() {
		return getChild(1).getValue();
	}

	@Override
	public void interpret() throws SilParseException {
		// always define variable
		try {
			// No duplicate test here; check() rejects a name already defined in the current
			// context. Each interpretation defines the variable again.
			defineVariable(((ASTFieldNode) getChild(1)).getFieldName());
		} catch (Throwable t) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
		}
	}

	@Override
	public void check() throws SilParseException {
		// The child count is tested before the instanceof tests so getChild(1) below is in range.
		if (getNumChildren() != 2) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
					"Incorrect declaration of a variable!");
		}

		// sanity based on first two children
		if (!(getChild(0) instanceof ASTTypeNode)) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
					"Incorrect declaration of a variable (child 0 is not a type)!");
		}

		if (!(getChild(1) instanceof ASTFieldNode)) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
					"Incorrect declaration of a variable (child 1 is not a field)!");
		}

		// super.check() is never called by this method, so the type child and the name child are
		// checked explicitly.
		final ASTTypeNode typeNode = (ASTTypeNode) getChild(0);
		typeNode.check(); // let the type node do its checks

		final SILNode varNameNode = getChild(1);
		// The raw name is used for the duplicate lookup and definition. The variable is defined at
		// check time so that later statements can resolve it.
		final String varName = ((ASTFieldNode) varNameNode).getRawFieldName();

		// we might say the variable decl node has a single possible type, that of
		// type node
		setPossibleTypes(Sets.newHashSet(typeNode.getType()));

		// check if variable is already defined in the current context
		if (getSilContext().getVariableResolver().isVariableAlreadyDefined(varName))
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
					String.format("Variable %s is already defined!", varName));

		// define the variable and take its type as the possible type
		setPossibleTypes(Sets.newHashSet(defineVariable(varName).getType()));

		// check the variable name node
		varNameNode.check();
	}

	private Variable<?> defineVariable(final String varName) {
		// get the necessary details and define variable
		final ASTTypeNode typeNode = (ASTTypeNode) getChild(0);
		final SILType type = typeNode.getType();
		// The first argument is true only when this declaration sits under
		// ASTConstantDeclWithInitNode.
		final Variable<?> var = new VariableImpl<Object>(jjtGetParent() instanceof ASTConstantDeclWithInitNode, varName, type);
		getSilContext().getVariableResolver().defineVariable(var);
		return var;
	}
}
