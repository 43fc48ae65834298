package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.UnaryOperator;
import com.dorrizo.sil.lang.utils.SILLangUtils;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * The NOT node that will evaluate the boolean expression of the child.
 */
public class ASTNotNode extends SimpleNode {
	private static final Log LOG = LogFactory.getLog(ASTNotNode.class);

	public ASTNotNode(int id) {
		super(id);
	}

	@Override
	public Object jjtAccept(SILParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public void interpret() throws SilParseException {
		// The child's value is read only after this call.
		super.interpret();

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(
					"Interpreting NOT node >>%s<<, line : %d, column %d",
					this.jjtGetFirstToken().image,
					this.jjtGetFirstToken().beginLine,
					this.jjtGetFirstToken().beginColumn));
		}

		// Any failure from not(), such as an operand type that does not support it, is reported at
		// the position of the NOT token.
		try {
			// not needs only one child node
			setValue(getChild(0).getValue().not());
		} catch (Throwable t) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine,
					jjtGetFirstToken().beginColumn, t);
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

		// Exactly one operand is required. Zero or several children are rejected.
		if (1 != getNumChildren()) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine,
					jjtGetFirstToken().beginColumn,
					"Internal error: Not node has only one children");
		}
		Set<SILType> possibleTypes = getChild(0).getPossibleTypes();
		// Null means the operand could not be typed, so no result type can be derived.
		if (possibleTypes == null) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine,
					jjtGetFirstToken().beginColumn,
					"Internal error: Not node has NULL child");
		}

		try {
			// The result types come from the NOT rules for the operand's possible types. A
			// SILException means NOT is not defined for them.
			setPossibleTypes(SILLangUtils
					.checkUnaryOp(UnaryOperator.NOT, possibleTypes));
		} catch (SILException e) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine,
					jjtGetFirstToken().beginColumn, e);
		}
	}

}
