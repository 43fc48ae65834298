package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.Variable;
import com.dorrizo.sil.lang.VariableImpl;
import com.dorrizo.sil.lang.value.SILValue;

/*
	CatchBlockNode could be the unaryCatchBlock, e.g. catch { <someCode> }, in which case
	it would only have 1 child representing the code block and there won't be a wrapped exception.
	If it is a binaryCatchBlock, e.g. catch (SILException e) { <someCode> }, then it would
	have two children, one representing the exception type expected, and the second representing
	the code block.
 */
public class ASTCatchBlockNode extends SimpleNode {
	/**
	 * Set only for the binary form; it names the variable that holds the caught exception inside
	 * the block.
	 */
	private String exceptionObjName;
	private SILValue exceptionObjValue; //used only when exception object is defined

	public ASTCatchBlockNode(int id) {
		super(id);
	}

	public ASTCatchBlockNode(SILParser p, int id) {
		super(p, id);
	}

	public Object jjtAccept(SILParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	public String getExceptionObjName() {
		return exceptionObjName;
	}

	public void setExceptionObjName(final String exceptionObjName) {
		this.exceptionObjName = exceptionObjName;
	}

	public SILValue getExceptionObjValue() {
		return exceptionObjValue;
	}

	public void setExceptionObjValue(final SILValue exceptionObjValue) {
		this.exceptionObjValue = exceptionObjValue;
	}

	/**
	 * Returns null for the unary form, which declares no type. Otherwise returns the type from
	 * child 0.
	 */
	public SILType getMatchingType() {
		if (children.length == 1) {
			return null;
		}

		return ((ASTTypeNode) getChild(0)).getType();
	}

	public void check() throws SilParseException {
		if (children.length == 1) {
			super.check(); //unary catch block, no type
		} else if (children.length == 2) {
			// binary catch block, with type and name (but no value yet)
			final SILType type = ((ASTTypeNode)getChild(0)).getType();

			try {
				getSilContext().getVariableResolver().pushContext(); // a new context is needed wrt. to exception object
				// The exception variable is defined without a value so the block can be
				// type-checked against its declared type.
				getSilContext().getVariableResolver().defineVariable(new VariableImpl<Object>(exceptionObjName, type));
				super.check(); // will check the children
			} finally {
				// Popping in finally keeps the resolver's contexts balanced even when checking
				// throws. The exception variable never leaks into the enclosing scope.
				getSilContext().getVariableResolver().popContext();
			}
		} else {
			SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
					"Internal Error: Catch Block node has too many children.");
		}
	}

	@Override
	public void interpret() throws SilParseException {
/*
	Interpreting is done almost identically to checking, except that the exception object
	variable now gets its value too.
*/
		if (children.length == 1) {
			// Unlike check(), interpret does nothing for other child counts; check() is what
			// rejects them.
			super.interpret();
		} else if (children.length == 2) {
			final SILType type = ((ASTTypeNode)getChild(0)).getType();

			try {
				getSilContext().getVariableResolver().pushContext(); // a new context is needed wrt. to exception object
				final Variable v = new VariableImpl<Object>(exceptionObjName, type);
				// For the binary form, the value must be supplied via setExceptionObjValue before
				// interpret() is called.
				v.setValue(getExceptionObjValue());
				getSilContext().getVariableResolver().defineVariable(v);
				super.interpret(); // will interpret the block
			} finally {
				getSilContext().getVariableResolver().popContext();
			}
		}
	}
	
	@Override
	public SimpleNode copy(final SILContext context, final SimpleNode parent) {
		final ASTCatchBlockNode catchBlockNodeCopy = (ASTCatchBlockNode)super.copy(context, parent);
		// The exception value is not copied; a copy has no value until one is set.
		catchBlockNodeCopy.exceptionObjName = exceptionObjName;
		return catchBlockNodeCopy;
	}
}
