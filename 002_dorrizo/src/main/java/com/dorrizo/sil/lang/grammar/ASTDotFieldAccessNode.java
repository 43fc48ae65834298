package com.dorrizo.sil.lang.grammar;

import com.google.common.collect.Sets;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This node represents a direct field access.
 * This node may have a single child specifying the field name as a raw name.
 */
public class ASTDotFieldAccessNode extends ASTDotAccessNode {
	private static final Log LOG = LogFactory.getLog(ASTDotFieldAccessNode.class);
	/*
		Substitutions are of form:
			<BASE_ATTRIBUTE_ACCESS> . { <VAR_NAME><SEP_IN_SUBST><ATTRIBUTE> } { <VAR_NAME><SEP_IN_SUBST><ATTRIBUTE> }
		During the check() phase only the VAR_NAME is found and evaluated, the <BASE_ATTRIBUTE_ACCESS>
		is not relevant at this point.
		During interpretForTarget() the substitution denoted by the VAR_NAME is evaluated and becomes the ATTRIBUTE
		for the current field accessing.
	*/
	private boolean substitution = false;

	public ASTDotFieldAccessNode(int id) {
		super(id);
	}

	public ASTDotFieldAccessNode(SILParser p, int id) {
		super(p, id);
	}

	public boolean isSubstitution() {
		return substitution;
	}

	public void setSubstitution(boolean substitution) {
		this.substitution = substitution;
	}

	public Object jjtAccept(SILParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	/**
	 * Returns the stored name and never resolves a substitution.
	 */
	public String getRawAccessorName() {
		return super.getAccessorName();
	}

	@Override
	public String getAccessorName() {
		// With substitution, the stored name is a variable name, and the variable's current value
		// names the field. For example, a stored name "f" whose variable holds "summary" gives the
		// field "summary".
		final String accessorName = super.getAccessorName();

		// The name is resolved on every call, so a change to the variable between accesses changes
		// the field used.
		if (!isSubstitution())
			return accessorName;
		else
			return getSilContext().getVariableResolver().getVariable(accessorName).getValue().toStringValue();
	}

	@Override
	public void interpretForTarget(SILValue targetValue) {
		if (targetValue == null) {
			final String msg = String.format("Internal error: Cannot execute field accessor %s on null value", getAccessorName());
			LOG.error(msg);
			throw new SILException(msg);
		}

		setValue(targetValue.getField(getAccessorName()));
	}

	@Override
	public Set<SILType> checkForTarget(final SILType targetType) {
		if (isSubstitution()) {
			//the actual field is only known at interpretation time, so any type is possible
			getAccessorName(); //resolves the substitution variable
			// The field is only known at interpretation time, so every known type is a possible
			// result.
			return getSilContext().getTypeInstances().getAllTypes();
		} else {
			try {
//				check type has a field with said name and return the field's result type
				return Sets.newHashSet(targetType.getFieldAccessor(getAccessorName()).getResultType());
			} catch (SILException ex) {
				if (LOG.isDebugEnabled())
					LOG.debug(String.format("Invalid accessor %s for type %s.", getAccessorName(), targetType));
				// Callers receive null rather than an exception for an unknown field and must
				// handle it.
				return null; //invalid accessor
			}
		}
	}

	@Override
	public SimpleNode copy(final SILContext context, final SimpleNode parent) {
		final ASTDotFieldAccessNode copy = (ASTDotFieldAccessNode)super.copy(context, parent);
		// The flag is copied so the copy resolves its accessor name the same way.
		copy.substitution = substitution;
		return copy;
	}
}
