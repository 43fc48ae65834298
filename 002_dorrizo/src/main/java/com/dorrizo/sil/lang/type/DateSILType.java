/*
 * Defines the DATE type: how date values are copied, assigned, printed, tested for null, combined
 * with intervals and other dates, cast to other types, and read by named parts such as YEAR or
 * DAYOFWEEK. Both the native and the casting operation lookups ask the parent class first and only
 * then apply the date rules here. A shared empty MutableDate serves as the null marker; nullValue
 * hands out fresh copies of it and isNull compares against it. Arithmetic builds new MutableDate
 * or MutableLong results rather than changing its operands.
 */
package com.dorrizo.sil.lang.type;

import com.google.common.collect.Sets;
import com.dorrizo.common.util.DateUtils;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.MutableDate;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.MutableLong;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractIndexedAccessor;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.BinaryOperation;
import com.dorrizo.sil.lang.BinaryOperator;
import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.IncompatibleValueException;
import com.dorrizo.sil.lang.IndexedAccessor;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.UnsupportedSILOperationException;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DateSILType extends AbstractDefaultOpsSILType<MutableDate> {

	private static final Log LOG = LogFactory.getLog(DateSILType.class);

	/**
	 * Shared null marker for every date; it must never be handed out directly, which is why
	 * nullValue copies it.
	 */
	private static final MutableDate NULL = new MutableDate();

	/** Reusable field accessor list definition singleton instance */
	private static final List<FieldAccessorFactory> fieldAccessorFactories = new ArrayList<FieldAccessorFactory>();

	/**
	 * Default pattern used to cast date to string.
	 */
	public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Subtracts an interval, given as the long in the right operand, from the left date; null
	 * operands raise an error instead of being treated as the null value.
	 */
	private static final BinaryOperation<MutableDate, MutableLong, MutableDate> MINUS_INTERVAL = new BinaryOperation<MutableDate, MutableLong, MutableDate>() {
		@Override
		public MutableDate execute(MutableDate lhs, MutableLong rhs) {
			if (lhs == null || rhs == null) {
				String msg = "Internal Error: Null value in operation. Not allowed.";
				LOG.error(msg);
				throw new UnsupportedSILOperationException(msg);
			}
			TimeInterval rhsVal = new TimeInterval(rhs.getValue());
			return new MutableDate(TimeInterval.substractFromCalendar(lhs.getValue(), rhsVal));
		}

		@Override
		public SILType<MutableDate> getResultType() {
			return TypeInst.DATE;
		}

	};

	/**
	 * Adds the interval held in the right operand to the left date, with the same null rejection
	 * as MINUS_INTERVAL.
	 */
	private static final BinaryOperation<MutableDate, MutableLong, MutableDate> PLUS_INTERVAL = new BinaryOperation<MutableDate, MutableLong, MutableDate>() {
		@Override
		public MutableDate execute(MutableDate lhs, MutableLong rhs) {
			if (lhs == null || rhs == null) {
				String msg = "Internal Error: Null value in operation. Not allowed.";
				LOG.error(msg);
				throw new UnsupportedSILOperationException(msg);
			}
			TimeInterval rhsVal = new TimeInterval(rhs.getValue());
			return new MutableDate(TimeInterval.addInCalendar(lhs.getValue(), rhsVal));
		}

		@Override
		public SILType<MutableDate> getResultType() {
			return TypeInst.DATE;
		}

	};

	/**
	 * Passes the right-hand date first and the left-hand date second to getMillisBetween and types
	 * the millisecond count as INTERVAL, so date minus date yields a value that PLUS_INTERVAL and
	 * MINUS_INTERVAL accept.
	 */
	private static final BinaryOperation<MutableDate, MutableDate, MutableLong> MINUS_DATE = new BinaryOperation<MutableDate, MutableDate, MutableLong>() {
		@Override
		public MutableLong execute(MutableDate lhs, MutableDate rhs) {
			if (lhs == null || rhs == null) {
				String msg = "Internal Error: Null value in operation. Not allowed.";
				LOG.error(msg);
				throw new UnsupportedSILOperationException(msg);
			}
			return new MutableLong(DateUtils.getMillisBetween(rhs.getValue(), lhs.getValue()));
		}

		@Override
		public SILType<MutableLong> getResultType() {
			return TypeInst.INTERVAL;
		}

	};

	protected DateSILType(String baseTypeId) {
		super(baseTypeId);
	}

	@Override
	public String stringify(MutableDate object) {
		return String.format("[%s] %s", getName(), object.getValue());
	}

	@Override
	public int getCardinality() {
		// Zero marks a scalar; casterTo treats a destination of cardinality 1 as an array type.
		return 0;
	}

	@Override
	public String getName() {
		return "DATE";
	}

	@Override
	public MutableDate copyObject(MutableDate object) {
		// A missing object and an empty one both come back as a new empty MutableDate, so the
		// result is never null.
		if (object == null || object.getValue() == null) {
			return new MutableDate();
		}
		return new MutableDate(object.getValue());
	}

	@Override
	public void setValue(MutableDate object, MutableDate value) {
		// The target is checked first, so when both are null the message names the target.
		if (object == null || value == null) {
			String msg = String
					.format("Unsupported null %s object", object == null ? "target" : "source");
			LOG.error(msg);
			throw new IncompatibleValueException(msg);
		}
		object.setValue(value.getValue());
	}

	@Override
	public <RHS, RET> BinaryOperation<MutableDate, RHS, RET> getNativeBinaryOperation(
			BinaryOperator op, SILType<RHS> rhsType) throws UnsupportedSILOperationException {

		// Parent-class operations take precedence; the date rules below are consulted only when
		// the parent returns null.
		BinaryOperation<MutableDate, RHS, RET> bo = super.getNativeBinaryOperation(op, rhsType);
		if (bo != null) {
			return bo;
		}
		// Operators other than PLUS and MINUS throw, while PLUS or MINUS with an unmatched right
		// type fall through to null; for example DATE MINUS DATE gives MINUS_DATE, but DATE PLUS
		// DATE gives null when the parent has nothing.
		switch (op) {
		case PLUS:
			if (rhsType.equals(TypeInst.INTERVAL)) {
				return (BinaryOperation<MutableDate, RHS, RET>) PLUS_INTERVAL;
			}
			break;
		case MINUS:
			if (rhsType.equals(TypeInst.INTERVAL)) {
				return (BinaryOperation<MutableDate, RHS, RET>) MINUS_INTERVAL;
			}
			if (rhsType.equals(TypeInst.DATE)) {
				return (BinaryOperation<MutableDate, RHS, RET>) MINUS_DATE;
			}
			break;
		default:
			String msg = String.format("Operator %s not supported.", op.name());
			LOG.debug(msg);
			throw new UnsupportedSILOperationException(msg);
		}
		return null;
	}

	@Override
	public <RHS> List<BinaryOperation<MutableDate, RHS, ?>> getCastingBinaryOperations(
			BinaryOperator op, SILType<RHS> rhsType) throws UnsupportedSILOperationException {
		// A non-empty parent result wins; otherwise candidates are gathered by castability of the
		// right type, and an empty outcome is reported as null rather than as an empty list.
		List<BinaryOperation<MutableDate, RHS, ?>> posOps = super.getCastingBinaryOperations(op,
				rhsType);
		if (posOps != null && posOps.size() > 0) {
			return posOps;
		}
		posOps = new ArrayList<BinaryOperation<MutableDate, RHS, ?>>();
		switch (op) {
		case PLUS:
			addIfRhsCastable(posOps, rhsType, TypeInst.INTERVAL, PLUS_INTERVAL);
			return (posOps.size() > 0) ? posOps : null;
		case MINUS:
			addIfRhsCastable(posOps, rhsType, TypeInst.INTERVAL, MINUS_INTERVAL);
			// Both candidates are offered to addIfRhsCastable, so the list may hold the interval
			// and the date subtraction together.
			addIfRhsCastable(posOps, rhsType, this, MINUS_DATE);
			return (posOps.size() > 0) ? posOps : null;
		case EQ:
			// For equality the candidate is DATE's own native EQ operation against DATE, found
			// through getNativeBinaryOperation.
			addIfRhsCastable(posOps, rhsType, this,
					getNativeBinaryOperation(op, this));
			return (posOps.size() > 0) ? posOps : null;
		default:
			String msg = String.format("Operator %s not supported.", op.name());
			LOG.debug(msg);
			throw new UnsupportedSILOperationException(msg);
		}
	}

	@Override
	public IndexedAccessor<MutableDate> getIndexedAccessor() {
		return new AbstractIndexedAccessor<MutableDate>() {

			@Override
			public SILValue get(MutableDate target, int index) {
				throw new SILException("IndexedAccessor is not available for int indexes");
			}

			@Override
			public SILValue get(MutableDate target, String key) {
				// A date with no Calendar yields the no-argument string value for the two name
				// keys and the no-argument number value for every other key, unknown keys
				// included, so unknown keys only throw when a Calendar is present.
				if (target.getValue() == null) {
					if ("DAYOFWEEK".equals(key) || "MONTHNAME".equals(key)) {
						return SILValueFactory.string();
					}
					return SILValueFactory.number();
				}
				switch (key) {
				case "DAY":
					return SILValueFactory.number(target.getValue().get(Calendar.DAY_OF_MONTH));
				case "MONTH":
					// Calendar.MONTH is zero-based, so January gives 0, the same index MONTHNAME
					// uses into MONTH_NAMES.
					return SILValueFactory.number(target.getValue().get(Calendar.MONTH));
				case "YEAR":
					return SILValueFactory.number(target.getValue().get(Calendar.YEAR));
				case "HOUR":
					return SILValueFactory.number(target.getValue().get(Calendar.HOUR_OF_DAY));
				case "MINUTE":
					return SILValueFactory.number(target.getValue().get(Calendar.MINUTE));
				case "SECOND":
					return SILValueFactory.number(target.getValue().get(Calendar.SECOND));
				case "MILLISECOND":
					return SILValueFactory.number(target.getValue().get(Calendar.MILLISECOND));
				case "WEEK":
					return SILValueFactory.number(target.getValue().get(Calendar.WEEK_OF_YEAR));
				case "WEEKINMONTH":
					return SILValueFactory.number(target.getValue().get(Calendar.WEEK_OF_MONTH));
				case "TOMILLIS":
					return SILValueFactory.number(target.getValue().getTimeInMillis());
				case "DAYOFWEEK":
					// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which is why
					// DAY_NAMES has a blank slot at index 0; a Tuesday gives 3 and maps to "Tue".
					int day = target.getValue().get(Calendar.DAY_OF_WEEK);
					return SILValueFactory.string(DAY_NAMES[day]);
				case "MONTHNAME":
					int month = target.getValue().get(Calendar.MONTH);
					return SILValueFactory.string(MONTH_NAMES[month]);
				default:
					String msg = String.format("IndexedAccessor is not available for %s field",
							key);
					LOG.debug(msg);
					throw new SILException(msg);
				}
			}

			@Override
			public Set<SILType> getPossibleReturnTypes() {
				// Both types are listed because the key decides at runtime whether a number or a
				// string comes back.
				return Sets.<SILType> newHashSet(TypeInst.NUMBER, TypeInst.STRING);
			}

		};
	}

	@Override
	public <DST> Caster<MutableDate, DST> casterTo(SILType<DST> destType) {
		// Fixed casters cover the four scalar types; a destination of cardinality 1 is treated as
		// an array whose element type must be castable from DATE, and anything else goes to the
		// parent.
		if (destType == null) {
			return null;
		}
		if (destType.equals(TypeInst.STRING)) {
			return (Caster<MutableDate, DST>) TO_STRING;
		}
		if (destType.equals(TypeInst.NUMBER)) {
			return (Caster<MutableDate, DST>) TO_NUMBER;
		}
		if (destType.equals(TypeInst.DATE)) {
			return (Caster<MutableDate, DST>) TO_DATE;
		}
		if (destType.equals(TypeInst.BOOLEAN)) {
			return (Caster<MutableDate, DST>) TO_BOOLEAN;
		}
		if (destType.getCardinality() == 1) {
			SILType<DST> innerType = ((ArraySILType) destType).getInnerType();
			if (!SILLangUtils.canCast(this, innerType)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Cannot cast %s to %s :", this, destType));
				}
				return null;
			}
			// For example an array of STRING passes the check because DATE casts to STRING, and
			// the work is handed to a PrimitiveToArrayCaster built from this type and the array
			// type.
			return new PrimitiveToArrayCaster<>(this, destType);
		}
		return super.casterTo(destType);
	}

	private static final Caster TO_STRING = new Caster<MutableDate, MutableString>() {

		public SILType<MutableString> getDestinationSILType() {
			return TypeInst.STRING;
		}

		public MutableString cast(MutableDate object) {
			if (object == null) {
				return TypeInst.STRING.nullValue();
			}
			// A value equal to the null marker becomes an empty MutableString rather than the
			// STRING null value; other dates are formatted with DATE_PATTERN, a four-digit year
			// and a 24-hour clock.
			if (NULL.equals(object)) {
				return new MutableString();
			}
			return new MutableString(DateUtils.formatDate(object.getValue().getTime(), DATE_PATTERN));
		}
	};

	private static final Caster TO_DATE = new Caster<MutableDate, MutableDate>() {

		public SILType<MutableDate> getDestinationSILType() {
			return TypeInst.DATE;
		}

		public MutableDate cast(MutableDate object) {
			if (object == null) {
				return TypeInst.DATE.nullValue();
			}
			// Returns a new MutableDate wrapper around the source's value, so the wrapper object
			// itself is never shared with the caller.
			return new MutableDate(object.getValue());
		}
	};

	public static final Caster TO_BOOLEAN = new Caster<MutableDate, MutableBoolean>() {

		public SILType<MutableBoolean> getDestinationSILType() {
			return TypeInst.BOOLEAN;
		}

		public MutableBoolean cast(MutableDate object) {
			if (object == null) {
				return TypeInst.BOOLEAN.nullValue();
			}
			// Every non-null date converts to false, whatever time it holds.
			return new MutableBoolean(false);
		}
	};

	public static final Caster TO_NUMBER = new Caster<MutableDate, MutableDouble>() {

		public SILType<MutableDouble> getDestinationSILType() {
			return TypeInst.NUMBER;
		}

		public MutableDouble cast(MutableDate object) {
			if (object == null) {
				return TypeInst.NUMBER.nullValue();
			}
			// A date without a Calendar becomes NaN; otherwise the result is epoch milliseconds,
			// so a date one second after the epoch gives 1000.0.
			return new MutableDouble(object.getValue() != null ? object.getValue()
					.getTimeInMillis() : Double.NaN);
		}
	};

	@Override
	public MutableDate nullValue() {
		// Returning a copy keeps callers that mutate the result from altering the shared NULL
		// marker.
		return copyObject(NULL);
	}

	@Override
	public boolean isNull(MutableDate object) {
		// Compares with equals rather than identity, so fresh copies produced by nullValue are
		// recognised through MutableDate's own equality.
		return NULL.equals(object);
	}

	public static final String[] DAY_NAMES = new String[] { "", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	public static final String[] MONTH_NAMES = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	@Override
	protected List<FieldAccessorFactory> getFieldAccessorFactoriesList() {
		return fieldAccessorFactories;
	}

}
