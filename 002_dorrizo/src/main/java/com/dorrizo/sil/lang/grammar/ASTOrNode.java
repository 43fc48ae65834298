package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.BinaryOperator;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILProgrammingWarnings;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This node evaluates first the LHS and only if that is FALSE, evaluates the
 * RHS. The evaluation semantic for the OR node is like: if LHS is TRUE, then
 * LHS will be returned, and if not the RHS converted to a boolean is returned.
 * <br/>
 * The sides are not restricted to boolean values; they are evaluated as
 * "truthy" / "falsey" values.
 */
public class ASTOrNode extends SimpleNode {
	private static final Log LOG = LogFactory.getLog(ASTOrNode.class);

	public ASTOrNode(int id) {
		super(id);
	}

	@Override
	public Object jjtAccept(SILParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public void interpret() throws SilParseException {
		// Set before evaluating either side, so warnings from the operands point at this OR.
		SILProgrammingWarnings.setupContext(this.jjtGetFirstToken().beginLine,
				this.jjtGetFirstToken().image);

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(
					"Interpreting OR node >>%s<<, line : %d, column %d",
					this.jjtGetFirstToken().image,
					this.jjtGetFirstToken().beginLine,
					this.jjtGetFirstToken().beginColumn));
		}

		try {
			// first evaluate LHS
			getChild(0).interpret();
			SILValue val1 = getChild(0).getValue();
			// if it is true, we return it, otherwise wee need to return the
			// evaluation of RHS
			if (val1.toBoolValue()) {
				setValue(val1.to(TypeInst.BOOLEAN));
			} else {
				SILNode rhsNode = getChild(1);
				rhsNode.interpret();
				setValue(rhsNode.getValue().to(TypeInst.BOOLEAN));
			}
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

		// OR is strictly binary. Any other child count is rejected.
		if (2 != getNumChildren()) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine,
					jjtGetFirstToken().beginColumn,
					"Internal error: OR node must have only two children");
		}

		Set<SILType> lhs = getChild(0).getPossibleTypes();
		if (lhs == null) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine,
					jjtGetFirstToken().beginColumn,
					"Internal Error: LHS type of OR operator is NULL");
		}

		Set<SILType> rhs = getChild(1).getPossibleTypes();
		if (rhs == null) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine,
					jjtGetFirstToken().beginColumn,
					"Internal Error: RHS type of OR operator is NULL");
		}

		// checkBinaryOp can signal incompatible types either by throwing or by returning null.
		// Both cases are handled below.
		Set<SILType> possibleTypes = null;
		try {
			possibleTypes = SILLangUtils.checkBinaryOp(BinaryOperator.OR, lhs,
					rhs);
		} catch (SILException e) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine,
					jjtGetFirstToken().beginColumn, e);
		}

		// if no valid type can be found, the types of the two sides are
		// incompatible
		if (possibleTypes == null) {
			SILUtils.throwAway(jjtGetFirstToken().beginLine,
					jjtGetFirstToken().beginColumn, String.format(
							"Incompatible types LHS %s and RHS %s for "
									+ "operator OR", lhs, rhs));
		}

		// Set only after both operands have been typed and found compatible.
		setPossibleTypes(possibleTypes);

	}
}
