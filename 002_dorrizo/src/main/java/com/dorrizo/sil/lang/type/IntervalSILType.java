/*
 * Defines the SIL INTERVAL type, whose values are MutableLong holders of a signed long. Operator
 * lookups hand out shared, stateless operation objects. getNativeBinaryOperation returns an exact
 * match for the right-hand type, and getCastingBinaryOperations lists candidates reachable by
 * casting; both ask the superclass first and use their own tables only when it offers nothing. The
 * indexed accessor splits a value into week, day, hour, minute and second through TimeInterval,
 * and casterTo picks a caster by destination type. A zero-valued NULL sentinel backs nullValue and
 * isNull, and each binary or unary operation returns a new object without changing its operands.
 */
package com.dorrizo.sil.lang.type;

import com.google.common.collect.Sets;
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
import com.dorrizo.sil.lang.UnaryOperation;
import com.dorrizo.sil.lang.UnaryOperator;
import com.dorrizo.sil.lang.UnsupportedSILOperationException;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntervalSILType extends AbstractDefaultOpsSILType<MutableLong> {

    private static final Log LOG = LogFactory.getLog(IntervalSILType.class);

    /**
     * Shared sentinel for the null interval; nullValue hands out copies so that callers mutating
     * their value can never change this instance.
     */
    private static final MutableLong NULL = new MutableLong(0);
    /**
     * Static and shared by every instance of this type; nothing in this class adds to it, so the
     * superclass sees whatever other code registers here.
     */
    private static final List<FieldAccessorFactory> fieldAccessorFactories = new ArrayList<FieldAccessorFactory>();

    protected IntervalSILType(String baseTypeId) {
        super(baseTypeId);
    }

    @Override
    public int getCardinality() {
        // Scalar type: casterTo treats a destination with cardinality 1 as an array type, which
        // this value is not.
        return 0;
    }

    @Override
    public String getName() {
        return "INTERVAL";
    }

    /**
     * Returns a new holder so that later setValue calls on the copy leave the source untouched;
     * null stays null.
     */
    public MutableLong copyObject(MutableLong object) {
        if (object == null)
            return null;
        return new MutableLong(object.getValue());
    }

    /**
     * Overwrites the target holder in place rather than replacing it, so every reference to the
     * target sees the new value.
     */
    public void setValue(MutableLong object, MutableLong value) {
        if (object == null || value == null) {
            // When both are null the message names the target, because that check comes first in
            // the ternary.
            String msg = String.format("Unsupported null %s object", object == null ? "target" : "source");
            LOG.error(msg);
            throw new IncompatibleValueException(msg);
        }

        object.setValue(value.getValue());
    }

    //<editor-fold desc="Binary Operations">
    @Override
    public <RHS, RET> BinaryOperation<MutableLong, RHS, RET>
    getNativeBinaryOperation(BinaryOperator op, SILType<RHS> rhsType)
            throws UnsupportedSILOperationException {
        // A non-null operation from the superclass wins; the switch below only covers combinations
        // it does not handle.
        BinaryOperation<MutableLong, RHS, RET> bo = super.getNativeBinaryOperation(op, rhsType);
        if (bo != null)
            return bo;

        // A supported operator with an unsupported right-hand type returns null, while an operator
        // missing from this switch throws. For example, PLUS with a STRING operand yields null,
        // but EQ reaches the default branch and throws unless the superclass already answered it.
        switch (op) {
            case PLUS:
                // Interval + date yields a DATE, and interval + interval yields an INTERVAL.
                if (rhsType.equals(TypeInst.DATE))
                    return (BinaryOperation<MutableLong, RHS, RET>) PLUS_DATE;
                else if (rhsType.equals(TypeInst.INTERVAL))
                    return (BinaryOperation<MutableLong, RHS, RET>) PLUS_INTERVAL;
                else
                    return null;
            case MINUS:
                if (rhsType.equals(TypeInst.INTERVAL))
                    return (BinaryOperation<MutableLong, RHS, RET>) MINUS_INTERVAL;
                else
                    return null;
            // MULT and DIV scale an interval by a NUMBER; interval * interval is not offered.
            case MULT:
                if (rhsType.equals(TypeInst.NUMBER))
                    return (BinaryOperation<MutableLong, RHS, RET>) MULT_NUMBER;
                else
                    return null;
            case DIV:
                if (rhsType.equals(TypeInst.NUMBER))
                    return (BinaryOperation<MutableLong, RHS, RET>) DIV_NUMBER;
                else
                    return null;
            default:
                String msg = String.format("Operator %s not supported.", op.name());
                LOG.debug(msg);
                throw new UnsupportedSILOperationException(msg);
        }
    }


    @Override
    public <RHS> List<BinaryOperation<MutableLong, RHS, ?>> getCastingBinaryOperations(BinaryOperator op, SILType<RHS> rhsType)
            throws UnsupportedSILOperationException {
        // Superclass candidates take priority; this class adds its own only when the superclass
        // returns none.
        List<BinaryOperation<MutableLong, RHS, ?>> posOps = super.getCastingBinaryOperations(op, rhsType);
        if (posOps != null && posOps.size() > 0)
            return posOps;

        posOps = new ArrayList<BinaryOperation<MutableLong, RHS, ?>>();

        switch (op) {
            case PLUS:
                // For PLUS both candidates may be added, interval first, so the list order
                // reflects that preference.
                addIfRhsCastable(posOps, rhsType, TypeInst.INTERVAL, PLUS_INTERVAL);
                addIfRhsCastable(posOps, rhsType, TypeInst.DATE, PLUS_DATE);
                // An empty list is turned into null, matching the "no operation" signal of the
                // native lookup.
                return posOps.size() > 0 ? posOps : null;
            case MINUS:
                addIfRhsCastable(posOps, rhsType, TypeInst.INTERVAL, MINUS_INTERVAL);
                return posOps.size() > 0 ? posOps : null;
            case MULT:
                addIfRhsCastable(posOps, rhsType, TypeInst.NUMBER, MULT_NUMBER);
                return posOps.size() > 0 ? posOps : null;
            case DIV:
                addIfRhsCastable(posOps, rhsType, TypeInst.NUMBER, DIV_NUMBER);
                return posOps.size() > 0 ? posOps : null;
            case EQ:
                // EQ is answered by asking for the native EQ operation against this same type,
                // which only the superclass lookup can supply since this class's own switch throws
                // for EQ.
                addIfRhsCastable(posOps, rhsType, this, this.getNativeBinaryOperation(op, this));
                return posOps.size() > 0 ? posOps : null;
            default:
                String msg = String.format("Operator %s not supported.", op.name());
                LOG.debug(msg);
                throw new UnsupportedSILOperationException(msg);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Unary Operations">
    @Override
    public <RET> UnaryOperation<MutableLong, RET> getNativeUnaryOperation(UnaryOperator op)
            throws UnsupportedSILOperationException {
        // A null operator is rejected explicitly; a switch on a null enum would otherwise throw a
        // NullPointerException.
        if (op == null) {
            String msg = "Null operator";
            LOG.error(msg);
            throw new SILException(msg);
        }
        switch (op) {
            case MINUS:
                return (UnaryOperation<MutableLong, RET>) UNARY_MINUS_INTERVAL;
            default:
                String msg = String.format("Operator %s not supported.", op.name());
                LOG.debug(msg);
                throw new UnsupportedSILOperationException(msg);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Indexed Accessor">
    @Override
     public IndexedAccessor<MutableLong> getIndexedAccessor() {
         // Only string keys are supported. Each time field builds a fresh TimeInterval from the
         // raw long and returns one component as a number.
         return new AbstractIndexedAccessor<MutableLong>() {
             @Override
             public SILValue get(MutableLong target, int index) {
                 throw new SILException("IndexedAccessor is not available for int indexes");
             }

             @Override
             public SILValue get(MutableLong target, String key) {
                 // Keys must match exactly in upper case; a null key makes the String switch throw
                 // a NullPointerException.
                 switch (key) {
                     case "WEEK":
                       return SILValueFactory.number(new TimeInterval(target.getValue()).getWeek());
                     case "DAY":
                       return SILValueFactory.number(new TimeInterval(target.getValue()).getDay());
                      case"HOUR":
                         return SILValueFactory.number(new TimeInterval(target.getValue()).getHour());
                     case "MINUTE":
                         return SILValueFactory.number(new TimeInterval(target.getValue()).getMinute());
                     case "SECOND":
                       return SILValueFactory.number(new TimeInterval(target.getValue()).getSecond());
                     case "TOMILLIS":
                       // TOMILLIS returns the raw stored long without going through TimeInterval.
                       return SILValueFactory.number(target.getValue());
                     default:
                       String msg = String.format("IndexedAccessor is not available for %s field", key);
                       LOG.debug(msg);
                       throw new SILException(msg);
                 }
             }

             @Override
             public Set<SILType> getPossibleReturnTypes() {
                 // Matches the branches above, each of which returns a number value.
                 return Sets.newHashSet((SILType)TypeInst.NUMBER);
             }
         };
     }
    //</editor-fold>

    //<editor-fold desc="Casters">
    @Override
    public <DST> Caster<MutableLong, DST> casterTo(SILType<DST> destType) {
        // A null destination yields no caster instead of an exception.
        if (destType == null)
            return null;
        if (destType.equals(TypeInst.STRING))
            return (Caster<MutableLong, DST>) TO_STRING;
        else if (destType.equals(TypeInst.NUMBER))
            return (Caster<MutableLong, DST>) TO_NUMBER;
        else if (destType.equals(TypeInst.INTERVAL))
            return (Caster<MutableLong, DST>) TO_INTERVAL;
        else if (destType.equals(TypeInst.BOOLEAN))
            return TO_BOOLEAN;
        else if(destType.getCardinality() == 1)
            if (!SILLangUtils.canCast(this, ((ArraySILType<?, DST>)destType).getInnerType())) {
                if (LOG.isDebugEnabled())
                    LOG.debug(String.format("Cannot cast %s to %s :", this, destType));
                return null;
            } else
                return new PrimitiveToArrayCaster<MutableLong, DST>(this, destType);
        else
            return super.casterTo(destType);
    }
    //</editor-fold>

    //<editor-fold desc="Null Value">
    @Override
    public MutableLong nullValue() {
        // Returns a fresh copy so the shared sentinel is never handed out.
        return copyObject(NULL);
    }

    @Override
    public boolean isNull(MutableLong object) {
        // Compares against the zero-valued sentinel, so the result depends on MutableLong.equals
        // rather than on reference identity.
        return NULL.equals(object);
    }
    //</editor-fold>

    //<editor-fold desc="Attribute Accessors (Fields)">
    @Override
    protected List<FieldAccessorFactory> getFieldAccessorFactoriesList() {
        return fieldAccessorFactories;
    }
    //</editor-fold>

    //<editor-fold desc="Operations Implementations">
  //<editor-fold desc="Date Operations">
    private static final BinaryOperation<MutableLong, MutableDate, MutableDate> PLUS_DATE =
            new BinaryOperation<MutableLong, MutableDate, MutableDate>() {

                // Adds the interval to a date. TimeInterval.addInCalendar receives the date's raw
                // long and the interval split into fields, and the calendar result is converted
                // back to a long for a new MutableDate.
                public MutableDate execute(MutableLong lhs, MutableDate rhs) {
                    if (lhs == null || rhs == null) {
                        String msg = "Internal Error: Null value in operation. Not allowed.";
                        LOG.error(msg);
                        throw new UnsupportedSILOperationException(msg);
                    }

                    TimeInterval lhsVal = new TimeInterval(lhs.getValue());

                    return new MutableDate(
                            TimeInterval.addInCalendar(rhs.getValue(), lhsVal).getTimeInMillis()
                    );
                }

                public SILType<MutableDate> getResultType() {
                    return TypeInst.DATE;
                }
            };
    //</editor-fold>

  //<editor-fold desc="Interval Operations">
    private static final BinaryOperation<MutableLong, MutableLong, MutableLong> PLUS_INTERVAL =
            new BinaryOperation<MutableLong, MutableLong, MutableLong>() {

                public MutableLong execute(MutableLong lhs, MutableLong rhs) {
                    if (lhs == null || rhs == null) {
                        String msg = "Internal Error: Null value in operation. Not allowed.";
                        LOG.error(msg);
                        throw new UnsupportedSILOperationException(msg);
                    }

                    // Plain long addition, which wraps around silently on overflow.
                    return new MutableLong(lhs.getValue() + rhs.getValue());
                }

                public SILType<MutableLong> getResultType() {
                    return TypeInst.INTERVAL;
                }
            };

    private static final BinaryOperation<MutableLong, MutableLong, MutableLong> MINUS_INTERVAL =
            new BinaryOperation<MutableLong, MutableLong, MutableLong>() {

                public MutableLong execute(MutableLong lhs, MutableLong rhs) {
                    if (lhs == null || rhs == null) {
                        String msg = "Internal Error: Null value in operation. Not allowed.";
                        LOG.error(msg);
                        throw new UnsupportedSILOperationException(msg);
                    }

                    // Plain long subtraction; the result may be negative, and the same wraparound
                    // applies.
                    return new MutableLong(lhs.getValue() - rhs.getValue());
                }

                public SILType<MutableLong> getResultType() {
                    return TypeInst.INTERVAL;
                }
            };
  //</editor-fold>

  //<editor-fold desc="Number Operations">
    private static final BinaryOperation<MutableLong, MutableDouble, MutableLong> MULT_NUMBER =
            new BinaryOperation<MutableLong, MutableDouble, MutableLong>() {

                public MutableLong execute(MutableLong lhs, MutableDouble rhs) {
                    if (lhs == null || rhs == null) {
                        String msg = "Internal Error: Null value in operation. Not allowed.";
                        LOG.error(msg);
                        throw new UnsupportedSILOperationException(msg);
                    }

                    // The product is computed as a double and truncated toward zero. For example,
                    // 1001 * 0.5 = 500.5 gives 500, and -1001 * 0.5 gives -500.
                    return new MutableLong((long) (lhs.getValue() * rhs.getValue()));
                }

                public SILType<MutableLong> getResultType() {
                    return TypeInst.INTERVAL;
                }
            };

    private static final BinaryOperation<MutableLong, MutableDouble, MutableLong> DIV_NUMBER =
            new BinaryOperation<MutableLong, MutableDouble, MutableLong>() {

                public MutableLong execute(MutableLong lhs, MutableDouble rhs) {
                    if (lhs == null || rhs == null) {
                        String msg = "Internal Error: Null value in operation. Not allowed.";
                        LOG.error(msg);
                        throw new UnsupportedSILOperationException(msg);
                    }

                    // Double division followed by a cast to long. Dividing by 0.0 gives an
                    // infinity that the cast clamps to Long.MAX_VALUE or Long.MIN_VALUE, and 0 /
                    // 0.0 gives NaN, which casts to 0; no exception is thrown. For example, 7 /
                    // 2.0 = 3.5 gives 3.
                    return new MutableLong((long) (lhs.getValue() / rhs.getValue()));
                }

                public SILType<MutableLong> getResultType() {
                    return TypeInst.INTERVAL;
                }
            };
  //</editor-fold>

    private static final UnaryOperation<MutableLong, MutableLong> UNARY_MINUS_INTERVAL =
            new UnaryOperation<MutableLong, MutableLong>() {
                public MutableLong execute(MutableLong lhs) {
                    if (lhs == null) {
                        String msg = "Internal Error: Null value in operation. Not allowed.";
                        LOG.error(msg);
                        throw new UnsupportedSILOperationException(msg);
                    }

                    // Negation; Long.MIN_VALUE stays Long.MIN_VALUE because its negation
                    // overflows.
                    return new MutableLong(-lhs.getValue());
                }

                public SILType<MutableLong> getResultType() {
                    return TypeInst.INTERVAL;
                }
            };
    //</editor-fold>

    //<editor-fold desc="Casters Implementations">
    private static final Caster TO_STRING = new Caster<MutableLong, MutableString>() {
        public SILType<MutableString> getDestinationSILType() {
            return TypeInst.STRING;
        }

        public MutableString cast(MutableLong object) {
            if (object == null)
                return TypeInst.STRING.nullValue();

            // The text form comes entirely from TimeInterval.toString on the raw value.
            return new MutableString(new TimeInterval(object.getValue()).toString());
        }
    };

    private static final Caster TO_INTERVAL = new Caster<MutableLong, MutableLong>() {
        public SILType<MutableLong> getDestinationSILType() {
            return TypeInst.INTERVAL;
        }

        public MutableLong cast(MutableLong object) {
            if (object == null)
                return TypeInst.INTERVAL.nullValue();

            // Same-type cast still copies, so the result never aliases its input.
            return new MutableLong(object.getValue());
        }
    };

    public static final Caster TO_BOOLEAN = new Caster<MutableLong, MutableBoolean>() {
        public SILType<MutableBoolean> getDestinationSILType() {
            return TypeInst.BOOLEAN;
        }

        public MutableBoolean cast(MutableLong object) {
            if (object == null)
                return TypeInst.BOOLEAN.nullValue();

            // Every non-null interval casts to false, whatever its value.
            return new MutableBoolean(false);
        }
    };

    public static final Caster TO_NUMBER = new Caster<MutableLong, MutableDouble>() {
        public SILType<MutableDouble> getDestinationSILType() {
            return TypeInst.NUMBER;
        }

        public MutableDouble cast(MutableLong object) {
            if (object == null)
                return TypeInst.NUMBER.nullValue();

            // The long widens to a double exactly up to 2^53; larger magnitudes are rounded.
            return new MutableDouble(object.getValue());
        }
    };
    //</editor-fold>
}
