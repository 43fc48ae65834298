/*
 * Adapts a binary operation on operands of types LHS and RHS so that it accepts operands of types
 * OLHS and ORHS. Each operand goes through its own caster before the call is delegated. The result
 * type and the result come unchanged from the wrapped operation.
 */
package com.dorrizo.sil.lang.type.ops;

import com.dorrizo.sil.lang.BinaryOperation;
import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.SILType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CastingBinaryOperation<OLHS, ORHS, LHS, RHS, RET> implements BinaryOperation<OLHS, ORHS, RET>
{
	private static final Log LOG = LogFactory.getLog(CastingBinaryOperation.class);

	private Caster<OLHS, LHS> lhsCaster;
	private Caster<ORHS, RHS> rhsCaster;
	private BinaryOperation<LHS, RHS, RET> operation;

	public CastingBinaryOperation(Caster<OLHS, LHS> lhsCaster, Caster<ORHS, RHS> rhsCaster,
			BinaryOperation<LHS, RHS, RET> operation)
	{
		this.lhsCaster = lhsCaster;
		this.rhsCaster = rhsCaster;
		this.operation = operation;
	}

	/**
	 * Leaves the left operand without a caster, so execute hands it to the operation as is.
	 */
	public CastingBinaryOperation(Caster<ORHS, RHS> rhsCaster,
			BinaryOperation<LHS, RHS, RET> operation)
	{
		this((Caster<OLHS, LHS>) null, rhsCaster, operation);
	}

	@Override
	public SILType<RET> getResultType()
	{
		return operation.getResultType();
	}

	@Override
	public RET execute(OLHS lhs, ORHS rhs)
	{
		// A null caster means that side is passed through by an unchecked generic cast, which does
		// no conversion here.
		return operation.execute(lhsCaster != null ? lhsCaster.cast(lhs) : (LHS) lhs,
				rhsCaster != null ? rhsCaster.cast(rhs) : (RHS) rhs);
	}

	@Override
	public String toString()
	{
		return "CastingBinaryOperation{" + "lhsCaster=" + lhsCaster + ", rhsCaster=" + rhsCaster
				+ ", operation=" + operation + '}';
	}
}
