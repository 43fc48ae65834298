/*
 * Adapts a unary operation on T so that it accepts an operand of type OT, converting the operand
 * through a caster before delegating; the result type comes from the wrapped operation.
 */
package com.dorrizo.sil.lang.type.ops;

import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.UnaryOperation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CastingUnaryOperation<OT, T, RET> implements UnaryOperation<OT, RET>
{
	private static final Log LOG = LogFactory.getLog(CastingUnaryOperation.class);

	private Caster<OT, T> caster;
	private UnaryOperation<T, RET> operation;

	public CastingUnaryOperation(Caster<OT, T> caster, UnaryOperation<T, RET> operation)
	{
		this.caster = caster;
		this.operation = operation;
	}

	@Override
	public SILType<RET> getResultType()
	{
		return operation.getResultType();
	}

	@Override
	public RET execute(OT lhs)
	{
		// With a null caster the operand is passed through unchanged by an unchecked generic cast.
		return operation.execute(caster != null ? caster.cast(lhs) : (T) lhs);
	}

	@Override
	public String toString()
	{
		return "CastingUnaryOperation{" + "caster=" + caster + ", operation=" + operation + '}';
	}
}
