/*
 * Static checks that decide whether a SIL operator can apply to given operand types, which result
 * types it could yield, and whether one type can be cast to another. The set-based checks fan out
 * over every type, or every left/right pair, to the single-type checks. They catch each
 * UnsupportedSILOperationException, union the result types found, and throw only when no type or
 * pair was accepted. The single binary check tries the left type's native operation and then its
 * casting operations, while the single unary check consults only the native operation. Failures
 * are logged at error level before being thrown.
 */
package com.dorrizo.sil.lang.utils;

import com.google.common.collect.Sets;
import com.dorrizo.sil.lang.BinaryOperation;
import com.dorrizo.sil.lang.BinaryOperator;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.UnaryOperation;
import com.dorrizo.sil.lang.UnaryOperator;
import com.dorrizo.sil.lang.UnsupportedSILOperationException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SILLangUtils
{
	private static final Log LOG = LogFactory.getLog(SILLangUtils.class);

	/**
	 * Only builds and logs the exception for an operator and a pair of operand types; callers must
	 * throw it themselves.
	 */
	public static <LHS, RHS> UnsupportedSILOperationException
			unsupportedSILOperationException(BinaryOperator binaryOperator, SILType<LHS> lhsType,
					SILType<RHS> rhsType)
	{
		String msg = String.format("Operator %s is not supported for lhs type %s and rhs type %s",
				binaryOperator, lhsType.getName(), rhsType.getName());
		LOG.error(msg);
		return new UnsupportedSILOperationException(msg);
	}

	/**
	 * Example: lhsTypes {A, B} and rhsTypes {C} give the pairs (A, C) and (B, C); if the first
	 * throws and the second yields {D}, the result is {D}. A pair whose single check returns null
	 * still counts as supported, so if every pair returns null without throwing, this method
	 * returns null rather than throwing.
	 */
	public static Set<SILType> checkBinaryOp(BinaryOperator op, Set<SILType> lhsTypes,
			Set<SILType> rhsTypes)
	{
		if (op == null)
		{
			String msg = "Null operator provided";
			LOG.error(msg);
			throw new UnsupportedSILOperationException(msg);
		}
		if (lhsTypes == null || lhsTypes.isEmpty())
		{
			String msg = String.format("LHS type is null in %s operation.", op.name());
			LOG.error(msg);
			throw new UnsupportedSILOperationException(msg);
		}
		if (rhsTypes == null || rhsTypes.isEmpty())
		{
			String msg = String.format("RHS type is null in %s operation.", op.name());
			LOG.error(msg);
			throw new UnsupportedSILOperationException(msg);
		}
		if (LOG.isDebugEnabled())
			LOG.debug(String.format("Checking %s compatibility for possible types %s and %s",
					op.name(), lhsTypes, rhsTypes));
		// Get all possible combination of the types.
		Set<List<SILType>> typePairs = Sets.cartesianProduct(lhsTypes, rhsTypes);
		Set<SILType> ret = null;
		int supportedOperatorCount = 0;
		for (List<SILType> typePair : typePairs)
		{
			Set<SILType> possibleReturnTypes = null;
			try
			{
				possibleReturnTypes = checkBinaryOp(op, typePair.get(0), typePair.get(1));
				supportedOperatorCount++;
			}
			catch (UnsupportedSILOperationException ex)
			{
				if (LOG.isDebugEnabled())
					LOG.debug(String.format("Incompatible %s op detected for %s and %s. Continuing.",
							op.name(), typePair.get(0), typePair.get(1)));
			}
			// If op is valid on this type pair
			if (possibleReturnTypes != null)
			{
				if (ret == null)
					ret = new HashSet<SILType>();
				ret.addAll(possibleReturnTypes);
			}
		}
		// The count includes pairs that produced no result types, so this is reached only when
		// every pair threw.
		if (supportedOperatorCount == 0)
		{
			String msg =
					String.format("Operator %s not supported by any of the pairs %s.", op.name(),
							typePairs);
			LOG.error(msg);
			throw new UnsupportedSILOperationException(msg);
		}
		return ret;
	}

	/**
	 * Checks to see if a binary op is supported and returns the possible result types if it is or
	 * null otherwise.
	 */
	public static <LHS, RHS> Set<SILType> checkBinaryOp(BinaryOperator op, SILType<LHS> lhsType,
			SILType<RHS> rhsType)
	{
		if (op == null)
		{
			String msg = "Null operator provided";
			LOG.error(msg);
			throw new UnsupportedSILOperationException(msg);
		}
		if (lhsType == null)
		{
			String msg = String.format("LHS type is null in %s operation.", op.name());
			LOG.error(msg);
			throw new UnsupportedSILOperationException(msg);
		}
		if (rhsType == null)
		{
			String msg = String.format("RHS type is null in %s operation.", op.name());
			LOG.error(msg);
			throw new UnsupportedSILOperationException(msg);
		}
		// A native lookup that throws or yields null falls through to the casting operations; an
		// exception from getCastingBinaryOperations itself is not caught and propagates.
		try
		{
			BinaryOperation<LHS, RHS, ?> operation =
					lhsType.getNativeBinaryOperation(op, rhsType);
			if (operation != null) return Sets.<SILType> newHashSet(operation.getResultType());
		}
		catch (UnsupportedSILOperationException ignore)
		{
			// Continue checking with casting op
		}
		List<BinaryOperation<LHS, RHS, ?>> posOps = lhsType.getCastingBinaryOperations(op, rhsType);
		// An empty list gives an empty set, not null, so the set-based caller still records the
		// pair as supported and adds no result types.
		if (posOps != null)
		{
			Set<SILType> ret = new HashSet<SILType>();
			for (BinaryOperation<LHS, RHS, ?> posOp : posOps)
				ret.add(posOp.getResultType());
			return ret;
		}
		return null;
	}

	/**
	 * Same fan-out as the binary set check, but over single types; since the single check either
	 * throws or returns a one-element set, the result is non-null whenever this method returns.
	 */
	public static Set<SILType> checkUnaryOp(UnaryOperator op, Set<SILType> possibleTypes)
	{
		if (op == null)
		{
			String msg = "Null operator provided";
			LOG.error(msg);
			throw new UnsupportedSILOperationException(msg);
		}
		if (possibleTypes == null || possibleTypes.isEmpty())
		{
			String msg = String.format("RHS type is null in %s operation.", op.name());
			LOG.error(msg);
			throw new UnsupportedSILOperationException(msg);
		}
		if (LOG.isDebugEnabled())
			LOG.debug(String.format("Checking %s compatibility for possible types %s", op.name(),
					possibleTypes));
		Set<SILType> ret = null;
		int supportedOperatorCount = 0;
		for (SILType type : possibleTypes)
		{
			Set<SILType> possibleReturnTypes = null;
			try
			{
				possibleReturnTypes = checkUnaryOp(op, type);
				supportedOperatorCount++;
			}
			catch (UnsupportedSILOperationException ex)
			{
				if (LOG.isDebugEnabled())
					LOG.debug(String.format("Incompatible %s op detected for type %s. Continuing.",
							op.name(), type));
			}
			// If op is valid on this type
			if (possibleReturnTypes != null)
			{
				if (ret == null)
					ret = new HashSet<SILType>();
				ret.addAll(possibleReturnTypes);
			}
		}
		if (supportedOperatorCount == 0)
		{
			String msg =
					String.format("Operator %s not supported by any of the types %s.", op.name(),
							possibleTypes);
			LOG.error(msg);
			throw new UnsupportedSILOperationException(msg);
		}
		return ret;
	}

	public static <T> Set<SILType> checkUnaryOp(UnaryOperator op, SILType<T> type)
	{
		if (op == null)
		{
			String msg = "Null operator provided";
			LOG.error(msg);
			throw new UnsupportedSILOperationException(msg);
		}
		if (type == null)
		{
			String msg = String.format("Type is null in %s operation.", op.name());
			LOG.error(msg);
			throw new UnsupportedSILOperationException(msg);
		}
		// Unlike the binary check there is no casting fallback: a type with no native operation is
		// rejected outright.
		final UnaryOperation<T, ?> operation = type.getNativeUnaryOperation(op);
		if (operation != null)
		{
			return Sets.<SILType> newHashSet(operation.getResultType());
		}
		String msg = String.format("Type %s is not supported in %s operation.", type, op.name());
		LOG.error(msg);
		throw new UnsupportedSILOperationException(msg);
	}

	/**
	 * Returns true at the first member that can be cast to the target; null or empty input yields
	 * false.
	 */
	public static boolean canCastAnyOf(Set<SILType> fromSet, SILType to)
	{
		if (fromSet == null || fromSet.isEmpty() || to == null) return false;
		for (SILType from : fromSet)
		{
			// Consider same type assignable even if no explicit casters exist
			if (canCast(from, to)) return true;
		}
		return false;
	}

	/**
	 * Tests every (from, to) pair of the cartesian product and stops at the first castable one;
	 * for example, {A, B} and {C} tests A to C and then B to C.
	 */
	public static boolean canCastAnyOf(Set<SILType> fromSet, Set<SILType> toSet)
	{
		if (fromSet == null || fromSet.isEmpty() || toSet == null || toSet.isEmpty()) return false;
		// Get all possible combinations of the two sets
		Set<List<SILType>> pairs = Sets.cartesianProduct(fromSet, toSet);
		if (pairs == null || pairs.isEmpty()) return false;
		for (List<SILType> pair : pairs)
		{
			// Consider same type assignable even if no explicit casters exist
			if (canCast(pair.get(0), pair.get(1))) return true;
		}
		return false;
	}

	/**
	 * Equal types are accepted without a caster; otherwise a caster lookup that returns null or
	 * throws UnsupportedSILOperationException means the cast is not possible.
	 */
	public static <SRC, DST> boolean canCast(SILType<SRC> from, SILType<DST> to)
	{
		if (from == null || to == null) return false;
		// Consider same type assignable even if no explicit casters exist
		if (from.equals(to)) return true;
		try
		{
			return from.casterTo(to) != null;
		}
		catch (UnsupportedSILOperationException ignore)
		{
		}
		return false;
	}
}
