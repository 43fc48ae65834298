/*
 * Implements the script STRING type over MutableString: copying, a shared null sentinel, '+' and
 * '-' between strings, per-index access, and casts from a string to other types. Both operator
 * lookups ask the superclass first and fall back to this class's PLUS_STRING and MINUS_STRING.
 * casterTo uses fixed casters for scalar targets, splits on '|' for cardinality-one targets, and
 * reaches struct targets through STRING_ARR.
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
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.UnsupportedSILOperationException;
import com.dorrizo.sil.lang.type.obj.GenericArraySILObject;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringSILType extends AbstractDefaultOpsSILType<MutableString> {
	private static final Log LOG = LogFactory.getLog(StringSILType.class);

	/**
	 * Shared sentinel for the null string. isNull tests equality against it, and nullValue hands
	 * out a copy so no caller can change the shared instance.
	 */
	private static final MutableString NULL = new MutableString("");

	/**
	 * Static list shared by every instance and returned from getFieldAccessorFactoriesList;
	 * nothing in this class adds to it.
	 */
	private static final List<FieldAccessorFactory> fieldAccessorFactories = new ArrayList<FieldAccessorFactory>();
	
	/**
	 * A negative limit makes String.split apply the pattern as often as it matches.
	 */
	private static final int UNLIMITED_SPLIT = -1;
	
	@Override
	public int getCardinality() {
		return 0;
	}

	@Override
	public String getName() {
		return "STRING";
	}

	protected StringSILType(String baseTypeId) {
		super(baseTypeId);
	}
	
	@Override
	public MutableString copyObject(MutableString object) {
		if(object == null) {
			return null;
		}
		return new MutableString(object.getValue());
	}

	/**
	 * Superclass operations win. Otherwise PLUS and MINUS resolve only against a STRING right-hand
	 * side and give null for any other type. Every other operator is logged at debug level and
	 * rejected with UnsupportedSILOperationException.
	 */
	@Override
	public <RHS, RET> BinaryOperation<MutableString, RHS, RET> getNativeBinaryOperation(
			BinaryOperator op, SILType<RHS> rhsType) {
		BinaryOperation<MutableString, RHS, RET> bo = super.getNativeBinaryOperation(op, rhsType);
		if(bo != null) {
			return bo;
		}
		
		switch(op) {
		case PLUS:
			if(rhsType.equals(TypeInst.STRING)) {
				return (BinaryOperation<MutableString, RHS, RET>) PLUS_STRING;
			} else {
				return null;
			}
			
		case MINUS:
			if(rhsType.equals(TypeInst.STRING)) {
				return (BinaryOperation<MutableString, RHS, RET>) MINUS_STRING;
			} else {
				return null;
			}
			
		default:
			final String msg = String.format("Operator %s not supported.", op.name());
			LOG.debug(msg);
			throw new UnsupportedSILOperationException(msg);
		}
	}

	/**
	 * A non-empty superclass list is returned as is. Otherwise candidates go to addIfRhsCastable
	 * with this type as the cast target, and an empty result becomes null rather than an empty
	 * list.
	 */
	@Override
	public <RHS> List<BinaryOperation<MutableString, RHS, ?>> getCastingBinaryOperations(
			BinaryOperator op, SILType<RHS> rhsType) throws UnsupportedSILOperationException {
		List<BinaryOperation<MutableString, RHS, ?>> posOps = 
				super.getCastingBinaryOperations(op, rhsType);
		if(posOps != null && posOps.size() > 0) {
			return posOps;
		} else {
			posOps = new ArrayList<BinaryOperation<MutableString,RHS,?>>();
		}
		
		switch(op) {
		case PLUS:
			addIfRhsCastable(posOps, rhsType, 
					this, PLUS_STRING);
			
			return posOps.size() > 0 ? posOps : null;
		
		case MINUS:
			addIfRhsCastable(posOps, rhsType, 
					this, MINUS_STRING);
			
			return posOps.size() > 0 ? posOps : null;
		case EQ:
			// Only PLUS and MINUS are defined locally, so this EQ operation can only come from the
			// superclass; if the superclass has none, the nested call throws.
			addIfRhsCastable(posOps, rhsType, this, 
					getNativeBinaryOperation(op, this));
			return posOps.size() > 0 ? posOps : null;
			
		default:
			final String msg = String.format("Operator %s not supported.", op.name());
			LOG.debug(msg);
			throw new UnsupportedSILOperationException(msg);
		}
	}

	/**
	 * An integer index wraps the target and the index in an IndexedMutableString, returned as a
	 * STRING value; string keys throw SILException.
	 */
	@Override
	public IndexedAccessor<MutableString> getIndexedAccessor() {
		return new AbstractIndexedAccessor<MutableString>() {
			@Override
			public SILValue get(MutableString target, int index) {
				return SILValueFactory.ofType(TypeInst.STRING, new IndexedMutableString(target, index));
			}

			@Override
			public SILValue get(MutableString target, String key) {
				throw new SILException("IndexedAccessor is not available for string keys");
			}

			@Override
			public Set<SILType> getPossibleReturnTypes() {
				return Sets.<SILType>newHashSet(TypeInst.STRING);
			}
		};
	}

	/**
	 * A null destination yields null. The struct test comes before the cardinality test, so a
	 * DefaultStructSILType always takes the struct branch; unmatched types go to the superclass.
	 */
	@Override
	public <DST> Caster<MutableString, DST> casterTo(SILType<DST> destType) {
		if(destType == null) {
			return null;
		}
		
		if(destType.equals(TypeInst.STRING)) {
			return (Caster<MutableString, DST>) TO_STRING;
		} else if(destType.equals(TypeInst.INTERVAL)) {
			return (Caster<MutableString, DST>) TO_INTERVAL;
		} else if(destType.equals(TypeInst.DATE)) {
			return (Caster<MutableString, DST>) TO_DATE;
		} else if(destType.equals(TypeInst.BOOLEAN)) {
			return (Caster<MutableString, DST>) TO_BOOLEAN;
		} else if(destType.equals(TypeInst.NUMBER)) {
			return (Caster<MutableString, DST>) TO_NUMBER;
		} else if(destType instanceof DefaultStructSILType) {
			
			final DefaultStructSILType structType = (DefaultStructSILType) destType;
		
			return (Caster<MutableString, DST>) new Caster<MutableString, List<Object>>() {
				@SuppressWarnings("rawtypes")
				@Override
				public DefaultStructSILType getDestinationSILType() {
					return structType;
				}

				@Override
				public List<Object> cast(MutableString object) {
					Caster<MutableString, KeyableArraySILObject<MutableString>> toStringArr = 
							casterTo(TypeInst.STRING_ARR);
					KeyableArraySILObject<MutableString> stringArr = toStringArr.cast(object);
					
					return (TypeInst.STRING_ARR.casterTo(structType)).
							cast(stringArr);
				}
			};
		} else if(destType.getCardinality() == 1) {
			final SILType<DST> arrayType = destType;
			return new Caster<MutableString, DST>() {
				@Override
				public SILType<DST> getDestinationSILType() {
					return arrayType;
				}

				@Override
				public DST cast(MutableString object) {
					// A null-sentinel string becomes STRING_ARR's null value, whatever array type
					// was requested.
					if(TypeInst.STRING.isNull(object)) {
						return (DST) TypeInst.STRING_ARR.nullValue();
					}
					
					// array elements are separated by '|', keeping trailing empty ones
					String[] arr = object.getValue().split("\\|", UNLIMITED_SPLIT);
					GenericArraySILObject<DST> result = new GenericArraySILObject<DST>();
					SILType<DST> innerType = ((ArraySILType<?, DST>)destType).getInnerType();
					// Each piece is cast with this type's caster for the inner type. For a NUMBER
					// inner type, "1|x" gives 1.0 and then NaN, since TO_NUMBER does not throw.
					for(String obj : arr) {
						result.add(StringSILType.this.casterTo(innerType).cast(new MutableString(obj)));
					}
					
					return (DST) result;
				}
				
			};
		}
		
		return super.casterTo(destType);
	}

	@Override
	public MutableString nullValue() {
		return copyObject(NULL);
	}

	/**
	 * Counts UTF-16 code units of the underlying Java string; the null sentinel counts as 0.
	 */
	public int size(MutableString string) {
		if(isNull(string)) {
			return 0;
		}
		return string.getValue().length();
	}

	@Override
	public boolean isNull(MutableString object) {
		return NULL.equals(object);
	}

	@Override
	protected List<FieldAccessorFactory> getFieldAccessorFactoriesList() {
		return fieldAccessorFactories;
	}

	/**
	 * Writes the source's text into the existing target object in place; a null target is reported
	 * before a null source.
	 */
	@Override
	public void setValue(MutableString object, MutableString value) {
		if(object == null || value == null) {
			final String msg = String.format("Unsupported null %s object", 
					object == null ? "target" : "source");
			LOG.error(msg);
			throw new IncompatibleValueException(msg);
		}
		
		object.setValue(value.getValue());
	}

	private BinaryOperation<MutableString, MutableString, MutableString> PLUS_STRING
	= new BinaryOperation<MutableString, MutableString, MutableString>() {
		
		@Override
		public MutableString execute(MutableString lhs, MutableString rhs) {
			// plus is applied to a new MutableString built from lhs, not to lhs itself.
			return new MutableString(lhs).plus(rhs);
		}
		
		@Override
		public SILType<MutableString> getResultType() {
			return TypeInst.STRING;
		}
	};
	private BinaryOperation<MutableString, MutableString, MutableString> MINUS_STRING
	= new BinaryOperation<MutableString, MutableString, MutableString>() {
		
		@Override
		public MutableString execute(MutableString lhs, MutableString rhs) {
			// As in PLUS_STRING, minus runs on a new MutableString built from lhs.
			return new MutableString(lhs).minus(rhs);
		}
		
		@Override
		public SILType<MutableString> getResultType() {
			return TypeInst.STRING;
		}
	};
	
	/**
	 * Returns a new MutableString built from the input, or the STRING null value for null.
	 */
	private static final Caster TO_STRING = new Caster<MutableString, MutableString>() {
		@Override
		public SILType<MutableString> getDestinationSILType() {
			return TypeInst.STRING;
		}

		@Override
		public MutableString cast(MutableString object) {
			if(object == null) {
				return TypeInst.STRING.nullValue();
			}
			return new MutableString(object);
		}
	};
	
	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so text such as "yes"
	 * becomes false rather than an error.
	 */
	private static final Caster TO_BOOLEAN = new Caster<MutableString, MutableBoolean>() {
		@Override
		public SILType<MutableBoolean> getDestinationSILType() {
			return TypeInst.BOOLEAN;
		}

		@Override
		public MutableBoolean cast(MutableString object) {
			if(object == null) {
				return TypeInst.BOOLEAN.nullValue();
			}
			return new MutableBoolean(Boolean.valueOf(object.getValue()));
		}
	};

	/**
	 * Parses the text as a TimeInterval and stores milliseconds: "1h 30m" is 5400 seconds, so
	 * 5400000.
	 */
	private static final Caster TO_INTERVAL = new Caster<MutableString, MutableLong>() {
		@Override
		public SILType<MutableLong> getDestinationSILType() {
			return TypeInst.INTERVAL;
		}

		@Override
		public MutableLong cast(MutableString object) {
			if(object == null) {
				return TypeInst.INTERVAL.nullValue();
			}
			return new MutableLong(new TimeInterval(object.getValue()).toMillis());
		}
	};
	
	/**
	 * Both a null reference and the null sentinel give the DATE null value. Text that DateUtils
	 * cannot read is logged and raises IncompatibleValueException.
	 */
	private static final Caster TO_DATE = new Caster<MutableString, MutableDate>() {
		@Override
		public SILType<MutableDate> getDestinationSILType() {
			return TypeInst.DATE;
		}

		@Override
		public MutableDate cast(MutableString object) {
			if(object == null) {
				return TypeInst.DATE.nullValue();
			}
			if(TypeInst.STRING.isNull(object)) {
				return TypeInst.DATE.nullValue();
			}
			
			Calendar cal = DateUtils.fromStringImage(object.getValue()); 
			if(cal == null) {
				final String msg = String.format("Cannot cast value >>%s<< from string to date", 
						object.getValue());
				LOG.error(msg);
				
				throw new IncompatibleValueException(msg);
			}
			return new MutableDate(cal.getTimeInMillis());
		}
	};
	
	/**
	 * Unparsable text is logged and yields NaN instead of throwing, so a failed cast shows only as
	 * NaN; null gives the NUMBER null value.
	 */
	private static final Caster TO_NUMBER = new Caster<MutableString, MutableDouble>() {
		@Override
		public SILType<MutableDouble> getDestinationSILType() {
			return TypeInst.NUMBER;
		}

		@Override
		public MutableDouble cast(MutableString object) {
			if(object == null) {
				return TypeInst.NUMBER.nullValue();
			}
			double val = Double.NaN;
			try {
				val = Double.parseDouble(object.getValue());
			} catch (NumberFormatException nfe) {
				final String msg = String.format("Cannot cast value >>%s<< from string to double", 
						object.getValue());
				LOG.error(msg);
			}
			return new MutableDouble(val);
		}
	};
}
