package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.IndexedAccessor;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Indexed access node. The index is the value of the first child and it is
 * applied to the target value given to interpretForTarget.
 */
public class ASTIndexedAccessNode extends ASTAccessorExecutorNode {
	private static final Log LOG = LogFactory
			.getLog(ASTIndexedAccessNode.class);

	public ASTIndexedAccessNode(int id) {
		super(id);
	}

	public ASTIndexedAccessNode(SILParser p, int id) {
		super(p, id);
	}

	@Override
	public Object jjtAccept(SILParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public void interpretForTarget(SILValue targetValue) {
		SILValue<Object> indexValue = getChild(0).getValue();

		// A null target is an internal error rather than a script error. The message names the
		// index value to help diagnosis.
		if (targetValue == null) {
			String msg = String.format("Internal error: "
					+ "Cannot execute indexed accessor %s on null value",
					indexValue);
			LOG.error(msg);
			throw new SILException(msg);
		}
		setValue(targetValue.getIndex(indexValue));
	}

	/**
	 * Returns null both when the type has no indexed accessor and when its accessor rejects the
	 * type. Callers must treat null as "not applicable".
	 */
	@Override
	public Set<SILType> checkForTarget(SILType targetType) {
		try {
			IndexedAccessor<?> indexedAccessor = targetType
					.getIndexedAccessor();

			if (indexedAccessor == null) {
				// no indexed access on this type, so skip it
				return null;
			}

			return indexedAccessor.getPossibleReturnTypes();
		} catch (SILException ex) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Invalid indexed accessor for "
						+ "target type %s. (err: %s)", targetType, ex.getMessage()));
			}
			// if the types are incorrect, we just return null
			return null;
		}
	}
}
