/*
 * Defines the NUMBER type of the SIL language over MutableDouble values, with NaN as its null
 * marker. Operator lookups return one of the static operation singletons below.
 * getNativeBinaryOperation matches an exact right-hand type, while getCastingBinaryOperations
 * collects candidates whose right operand must first be cast; each consults the inherited lookup
 * before its own switch. casterTo maps a destination type to a static caster or, for
 * one-dimensional array types, to a PrimitiveToArrayCaster. Binary operations and the plus, minus
 * and not unary operations return new objects, whereas increment and decrement change their
 * operand in place.
 */
package com.dorrizo.sil.lang.type;

import com.google.common.collect.Lists;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.MutableDate;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.MutableLong;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.BinaryOperation;
import com.dorrizo.sil.lang.BinaryOperator;
import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.IncompatibleValueException;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.UnaryOperation;
import com.dorrizo.sil.lang.UnaryOperator;
import com.dorrizo.sil.lang.UnsupportedSILOperationException;
import com.dorrizo.sil.lang.type.obj.GenericArraySILObject;
import com.dorrizo.sil.lang.utils.SILLangUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NumberSILType extends AbstractDefaultOpsSILType<MutableDouble> {
    private static final Log LOG = LogFactory.getLog(NumberSILType.class);
    /**
     * Shared null sentinel holding NaN. Mutating it, as INCREMENT and DECREMENT do to their
     * operand, would change the null marker for every user, which is why nullValue hands out
     * copies instead of this instance.
     */
    public static final MutableDouble NULL = new MutableDouble(Double.NaN);

    /**
     * Static, so every NumberSILType instance shares it. Nothing in this class adds entries, and
     * getFieldAccessorFactoriesList returns the list itself rather than a copy.
     */
    private static final List<FieldAccessorFactory> fieldAccessorFactories = new ArrayList<>();

    protected NumberSILType(String baseTypeId) {
        super(baseTypeId);
    }

    @Override
    public String stringify(MutableDouble object) {
        // A null argument prints the NaN of NULL, so a missing object and the null marker give the
        // same text, "[NUMBER] NaN"; a value of 2.5 gives "[NUMBER] 2.5".
        return String.format("[NUMBER] %s", object != null? object.getValue() : NULL.getValue());
    }

    @Override
    public int getCardinality() {
        // Zero marks a scalar; casterTo treats a destination whose cardinality is 1 as an array
        // type.
        return 0;
    }

    @Override
    public String getName() {
        return "NUMBER";
    }

    @Override
    public MutableDouble copyObject(MutableDouble object) {
        // Null stays null rather than becoming the NaN marker; a non-null value yields an
        // independent instance.
        if (object == null) return null;
        return new MutableDouble(object.getValue());
    }

    @Override
    public void setValue(MutableDouble object, MutableDouble value) {
        // Both sides must be non-null; when both are null the message names the target, since it
        // is tested first. Only the numeric value is copied, so later changes to the source do not
        // reach the target.
        if (object == null || value == null) {
            String msg = String.format("Unsupported null %s object", object == null? "target" : "source");
            LOG.error(msg);
            throw new IncompatibleValueException(msg);
        }
        object.setValue(value.getValue());
    }

    @Override
    public <RHS, RET> BinaryOperation<MutableDouble, RHS, RET> getNativeBinaryOperation(BinaryOperator op, SILType<RHS> rhsType) throws UnsupportedSILOperationException {
        // Inherited operations take precedence; the NUMBER-specific table below applies only when
        // the parent returns nothing.
        BinaryOperation<MutableDouble, RHS, RET> bo = super.getNativeBinaryOperation(op, rhsType);
        if (bo != null) {
            return bo;
        }
        if (rhsType == null) {
            if (LOG.isDebugEnabled())  LOG.debug(String.format("Cannot get op %s for null RHS type", op.name()));
            // A null right-hand type gives null rather than an exception, unlike an unknown
            // operator.
            return null;
        }
        // For the five arithmetic operators, an unlisted right-hand type breaks out and returns
        // null, while any other operator throws. Example: NUMBER * INTERVAL resolves to MULT_INTVL
        // and yields an INTERVAL, while NUMBER + INTERVAL returns null.
        switch (op) {
            case PLUS:
                if (rhsType.equals(TypeInst.NUMBER)) return (BinaryOperation<MutableDouble, RHS, RET>) PLUS_NUMBER;
                break;
            case MINUS:
                if (rhsType.equals(TypeInst.NUMBER)) return (BinaryOperation<MutableDouble, RHS, RET>) MINUS_NUMBER;
                break;
            case MULT:
                if (rhsType.equals(TypeInst.NUMBER)) return (BinaryOperation<MutableDouble, RHS, RET>) MULT_NUMBER;
                if (rhsType.equals(TypeInst.INTERVAL)) return (BinaryOperation<MutableDouble, RHS, RET>) MULT_INTVL;
                break;
            case DIV:
                if (rhsType.equals(TypeInst.NUMBER)) return (BinaryOperation<MutableDouble, RHS, RET>) DIV_NUMBER;
                break;
            case MOD:
                if (rhsType.equals(TypeInst.NUMBER)) return (BinaryOperation<MutableDouble, RHS, RET>) MOD_NUMBER;
                break;
            default:
                String msg = String.format("Operator %s not supported.", op.name());
                LOG.debug(msg);
                throw new UnsupportedSILOperationException(msg);
        }
        return null;
    }

    @Override
    public <RHS> List<BinaryOperation<MutableDouble, RHS, ?>> getCastingBinaryOperations(
            BinaryOperator op, SILType<RHS> rhsType)
            throws UnsupportedSILOperationException {
        if (op == null) {
            String msg = "Null operator";
            LOG.error(msg);
            throw new SILException(msg);
        }

        if (rhsType == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Cannot get op %s for null RHS type", op.name()));
            }
            return null;
        }

        // INTERVAL and DATE right operands are rejected before the inherited lookup runs, so no
        // casting candidate is ever produced for them, whatever the operator.
        if (TypeInst.INTERVAL.equals(rhsType) || TypeInst.DATE.equals(rhsType)) {
            String msg = String.format("Operator %s not supported for %s LHS type and %s RHS type.", op.name(), this.getName(), rhsType.getName());
            LOG.debug(msg);
            throw new UnsupportedSILOperationException(msg);
        }

        List<BinaryOperation<MutableDouble, RHS, ?>> posOps = super.getCastingBinaryOperations(op, rhsType);
        // An empty inherited list counts the same as null, so this type's own candidates are built
        // only when the parent supplies none.
        if (posOps != null && posOps.size() > 0) return posOps;
        posOps = new ArrayList<>();

        // Each case passes addIfRhsCastable the type the right operand must be cast to and the
        // matching operation, then returns null instead of an empty list when nothing was added.
        // MULT can gather two candidates, the second casting the right operand to INTERVAL.
        switch (op) {
            case PLUS:  {
                    addIfRhsCastable(posOps, rhsType, this, PLUS_NUMBER);
                    return posOps.size() > 0? posOps : null;
                }
            case MINUS: {
                    addIfRhsCastable(posOps, rhsType, this, MINUS_NUMBER);
                    return posOps.size() > 0? posOps : null;
                }
            case MULT:  {
                    addIfRhsCastable(posOps, rhsType, this, MULT_NUMBER);
                    addIfRhsCastable(posOps, rhsType, TypeInst.INTERVAL, MULT_INTVL);
                    return posOps.size() > 0? posOps : null;
                }
            case DIV:   {
                    addIfRhsCastable(posOps, rhsType, this, DIV_NUMBER);
                    return posOps.size() > 0? posOps : null;
                }
            case MOD:   {
                    addIfRhsCastable(posOps, rhsType, this, MOD_NUMBER);
                    return posOps.size() > 0? posOps : null;
                }
            default:
                String msg = String.format("Operator %s not supported.", op.name());
                LOG.debug(msg);
                throw new UnsupportedSILOperationException(msg);
        }
    }

    @Override
    public <RET> UnaryOperation<MutableDouble, RET> getNativeUnaryOperation(UnaryOperator op) throws UnsupportedSILOperationException {
        if (op == null) {
            String msg = "Null operator";
            LOG.error(msg);
            throw new SILException(msg);
        }
        // PLUS and MINUS produce new objects, NOT produces a BOOLEAN, and INCR and DECR hand back
        // their own operand after changing it.
        switch (op) {
            case PLUS:
                return (UnaryOperation<MutableDouble, RET>) UNARY_PLUS;
            case MINUS:
                return (UnaryOperation<MutableDouble, RET>) UNARY_MINUS;
            case NOT:
                return (UnaryOperation<MutableDouble, RET>) NOT_NUMBER;
            case INCR:
                return (UnaryOperation<MutableDouble, RET>) INCREMENT;
            case DECR:
                return (UnaryOperation<MutableDouble, RET>) DECREMENT;
            default:
                String msg = String.format("Operator %s not supported.", op.name());
                LOG.debug(msg);
                throw new UnsupportedSILOperationException(msg);
        }
    }

    @Override
    public <DST> Caster<MutableDouble, DST> casterTo(SILType<DST> destType) {
        if (destType == null) return null;

        // Exact type matches come first. STRING_ARR is caught here, so it uses TO_STRING_ARR
        // rather than the generic array path below.
        if (destType.equals(TypeInst.STRING)) {
            return TO_STRING;
        }
        if (destType.equals(TypeInst.INTERVAL)) {
            return TO_INTERVAL;
        }
        if (destType.equals(TypeInst.DATE)) {
            return TO_DATE;
        }
        if (destType.equals(TypeInst.BOOLEAN)) {
            return TO_BOOLEAN;
        }
        if (destType.equals(TypeInst.NUMBER)) {
            return TO_NUMBER;
        }
        if (destType.equals(TypeInst.STRING_ARR)) {
            return TO_STRING_ARR;
        }
        // Any other one-dimensional array type is accepted only when a NUMBER can be cast to its
        // element type. The cast to ArraySILType rests on cardinality 1 meaning an array type, and
        // all remaining destinations fall back to the inherited casters.
        if (destType.getCardinality() == 1) {
            SILType<DST> innerType = ((ArraySILType) destType).getInnerType();
            if (!SILLangUtils.canCast(this, innerType)) {
                if (LOG.isDebugEnabled()) LOG.debug(String.format("Cannot cast %s to %s :", this, destType));
                return null;
            }
            return new PrimitiveToArrayCaster<MutableDouble, DST>(this, destType);
        }
        return super.casterTo(destType);
    }

    @Override
    public MutableDouble nullValue() {
        // Each call returns a fresh copy, so callers may mutate the result without altering the
        // shared NULL.
        return copyObject(NULL);
    }

    @Override
    public boolean isNull(MutableDouble object) {
        // Uses NULL's equals rather than identity, so the copies handed out by nullValue match
        // only through MutableDouble's own equality.
        return NULL.equals(object);
    }

    @Override
    protected List<FieldAccessorFactory> getFieldAccessorFactoriesList() {
        return fieldAccessorFactories;
    }

    /**
     * The five NUMBER-with-NUMBER operations share one shape: null operands throw, and otherwise a
     * new MutableDouble holds the result of the Java double operator, leaving both operands
     * unchanged.
     */
    private static final BinaryOperation<MutableDouble, MutableDouble, MutableDouble> PLUS_NUMBER = new BinaryOperation<MutableDouble, MutableDouble, MutableDouble>() {
        @Override
        public SILType<MutableDouble> getResultType() {
            return TypeInst.NUMBER;
        }

        @Override
        public MutableDouble execute(MutableDouble d1, MutableDouble d2) {
            if (d1 == null || d2 == null) {
                String msg = "Internal Error: Null value in operation. Not allowed.";
                LOG.error(msg);
                throw new UnsupportedSILOperationException(msg);
            }
            return new MutableDouble(d1.getValue() + d2.getValue());
        }
    };

    private static final BinaryOperation<MutableDouble, MutableDouble, MutableDouble> MINUS_NUMBER = new BinaryOperation<MutableDouble, MutableDouble, MutableDouble>() {
        @Override
        public SILType<MutableDouble> getResultType() {
            return TypeInst.NUMBER;
        }

        @Override
        public MutableDouble execute(MutableDouble d1, MutableDouble d2) {
            if (d1 == null || d2 == null) {
                String msg = "Internal Error: Null value in operation. Not allowed.";
                LOG.error(msg);
                throw new UnsupportedSILOperationException(msg);
            }
            return new MutableDouble(d1.getValue() - d2.getValue());
        }
    };

    private static final BinaryOperation<MutableDouble, MutableDouble, MutableDouble> MULT_NUMBER = new BinaryOperation<MutableDouble, MutableDouble, MutableDouble>() {
        @Override
        public SILType<MutableDouble> getResultType() {
            return TypeInst.NUMBER;
        }

        @Override
        public MutableDouble execute(MutableDouble d1, MutableDouble d2) {
            if (d1 == null || d2 == null) {
                String msg = "Internal Error: Null value in operation. Not allowed.";
                LOG.error(msg);
                throw new UnsupportedSILOperationException(msg);
            }
            return new MutableDouble(d1.getValue() * d2.getValue());
        }
    };

    private static final BinaryOperation<MutableDouble, MutableDouble, MutableDouble> DIV_NUMBER = new BinaryOperation<MutableDouble, MutableDouble, MutableDouble>() {
        @Override
        public SILType<MutableDouble> getResultType() {
            return TypeInst.NUMBER;
        }

        @Override
        public MutableDouble execute(MutableDouble d1, MutableDouble d2) {
            if (d1 == null || d2 == null) {
                String msg = "Internal Error: Null value in operation. Not allowed.";
                LOG.error(msg);
                throw new UnsupportedSILOperationException(msg);
            }
            // There is no zero check, so Java double division applies: 1/0 gives Infinity, and 0/0
            // gives NaN, the same value the null marker holds.
            return new MutableDouble(d1.getValue() / d2.getValue());
        }
    };

    private static final BinaryOperation<MutableDouble, MutableDouble, MutableDouble> MOD_NUMBER = new BinaryOperation<MutableDouble, MutableDouble, MutableDouble>() {
        @Override
        public SILType<MutableDouble> getResultType() {
            return TypeInst.NUMBER;
        }

        @Override
        public MutableDouble execute(MutableDouble d1, MutableDouble d2) {
            if (d1 == null || d2 == null) {
                String msg = "Internal Error: Null value in operation. Not allowed.";
                LOG.error(msg);
                throw new UnsupportedSILOperationException(msg);
            }
            // Java's double remainder keeps the dividend's sign: 7.5 % 2 is 1.5, -7 % 3 is -1.0,
            // and anything % 0 is NaN.
            return new MutableDouble(d1.getValue() % d2.getValue());
        }
    };

    private static final BinaryOperation<MutableDouble, MutableLong, MutableLong> MULT_INTVL = new BinaryOperation<MutableDouble, MutableLong, MutableLong>() {
        @Override
        public SILType<MutableLong> getResultType() {
            return TypeInst.INTERVAL;
        }

        @Override
        public MutableLong execute(MutableDouble n, MutableLong intvl) {
            if (n == null || intvl == null) {
                String msg = "Internal Error: Null value in operation. Not allowed.";
                LOG.error(msg);
                throw new UnsupportedSILOperationException(msg);
            }
            // The long cast truncates the product toward zero: 1.5 * 3 gives 4, -1.5 * 3 gives -4,
            // and a NaN number gives 0.
            return new MutableLong((long)(n.getValue() * intvl.getValue()));
        }
    };

    private static final UnaryOperation<MutableDouble, MutableDouble> UNARY_PLUS = new UnaryOperation<MutableDouble, MutableDouble>() {
        @Override
        public SILType<MutableDouble> getResultType() {
            return TypeInst.NUMBER;
        }

        @Override
        public MutableDouble execute(MutableDouble object) {
            if (object == null) {
                String msg = "Internal Error: Null value in unary plus operation. Not allowed.";
                LOG.error(msg);
                throw new UnsupportedSILOperationException(msg);
            }
            // A copy, so the result is independent of the operand.
            return new MutableDouble(object.getValue());
        }
    };

    private static final UnaryOperation<MutableDouble, MutableDouble> UNARY_MINUS = new UnaryOperation<MutableDouble, MutableDouble>() {
        @Override
        public SILType<MutableDouble> getResultType() {
            return TypeInst.NUMBER;
        }

        @Override
        public MutableDouble execute(MutableDouble object) {
            if (object == null) {
                String msg = "Internal Error: Null value in unary minus operation. Not allowed.";
                LOG.error(msg);
                throw new UnsupportedSILOperationException(msg);
            }
            // Multiplying by -1.0 also flips the sign of zero, so 0.0 becomes -0.0; NaN stays NaN.
            return new MutableDouble(object.getValue() * -1.0);
        }
    };

    private static final UnaryOperation<MutableDouble, MutableDouble> INCREMENT = new UnaryOperation<MutableDouble, MutableDouble>() {
        @Override
        public SILType<MutableDouble> getResultType() {
            return TypeInst.NUMBER;
        }

        @Override
        public MutableDouble execute(MutableDouble object) {
            if (object == null) {
                String msg = "Internal Error: Null value in increment operation. Not allowed.";
                LOG.error(msg);
                throw new UnsupportedSILOperationException(msg);
            }
            // Mutates the operand in place and returns the same instance, so anything holding that
            // object sees the new value.
            object.increment();
            return object;
        }
    };

    private static final UnaryOperation<MutableDouble, MutableDouble> DECREMENT = new UnaryOperation<MutableDouble, MutableDouble>() {
        @Override
        public SILType<MutableDouble> getResultType() {
            return TypeInst.NUMBER;
        }

        @Override
        public MutableDouble execute(MutableDouble object) {
            if (object == null) {
                String msg = "Internal Error: Null value in decrement operation. Not allowed.";
                LOG.error(msg);
                throw new UnsupportedSILOperationException(msg);
            }
            // Same in-place contract as INCREMENT.
            object.decrement();
            return object;
        }
    };

    /**
     * Has no null check of its own; it relies on TO_BOOLEAN, so a NaN operand casts to false and
     * negates to true. Likewise 0.0 gives true and 2 gives false.
     */
    private static final UnaryOperation<MutableDouble, MutableBoolean> NOT_NUMBER = new UnaryOperation<MutableDouble, MutableBoolean>() {
        @Override
        public SILType<MutableBoolean> getResultType() {
            return TypeInst.BOOLEAN;
        }

        @Override
        public MutableBoolean execute(MutableDouble object) {
            // The logical negation of the number's truth value, as the cast to boolean gives it.
            return ((MutableBoolean) TO_BOOLEAN.cast(object)).not();
        }
    };

    /**
     * Like every caster below, a null input returns the destination type's null value, while a
     * NaN-valued object is not null here and is converted like any other number.
     */
    private static final Caster TO_STRING = new Caster<MutableDouble, MutableString>() {
        @Override
        public SILType<MutableString> getDestinationSILType() {
            return TypeInst.STRING;
        }

        @Override
        public MutableString cast(MutableDouble object) {
            if (object == null) return TypeInst.STRING.nullValue();
            return new MutableString(formatNumber(object.getValue()));
        }

        private String formatNumber(Number result) {
            // Trims a trailing ".0" from Double.toString output: 3.0 becomes "3" and 3.5 stays
            // "3.5". 1.0E10 is left as is because it ends in "E10", and NaN gives "NaN".
            String val = result.toString();
            if (val.endsWith(".0") || val.endsWith(",0")) {
                val = val.substring(0, val.length()-2);
            }
            return val;
        }
    };

    private static final Caster TO_BOOLEAN = new Caster<MutableDouble, MutableBoolean>() {
        @Override
        public SILType<MutableBoolean> getDestinationSILType() {
            return TypeInst.BOOLEAN;
        }

        @Override
        public MutableBoolean cast(MutableDouble object) {
            if (object == null) return TypeInst.BOOLEAN.nullValue();
            // Treats values within a tolerance of zero as false: any magnitude below
            // MutableDouble.EPSILON is false, so 0.0 and -0.0 are false and -2 is true. NaN fails
            // the comparison and also casts to false.
            return new MutableBoolean(Math.abs(object.getValue()) >= MutableDouble.EPSILON);
        }
    };

    private static final Caster TO_INTERVAL = new Caster<MutableDouble, MutableLong>() {
        @Override
        public SILType<MutableLong> getDestinationSILType() {
            return TypeInst.INTERVAL;
        }

        @Override
        public MutableLong cast(MutableDouble object) {
            if (object == null) return TypeInst.INTERVAL.nullValue();
            // The long cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
            return new MutableLong((long) object.getValue());
        }
    };

    private static final Caster TO_DATE = new Caster<MutableDouble, MutableDate>() {
        @Override
        public SILType<MutableDate> getDestinationSILType() {
            return TypeInst.DATE;
        }

        @Override
        public MutableDate cast(MutableDouble object) {
            if (object == null) return TypeInst.DATE.nullValue();
            // The number is truncated to a long the same way and passed to MutableDate unchanged.
            return new MutableDate((long) object.getValue());
        }
    };

    private static final Caster TO_NUMBER = new Caster<MutableDouble, MutableDouble>() {
        @Override
        public SILType<MutableDouble> getDestinationSILType() {
            return TypeInst.NUMBER;
        }

        @Override
        public MutableDouble cast(MutableDouble object) {
            if (object == null) return TypeInst.NUMBER.nullValue();
            // A non-null source still yields a new instance, even though the source and
            // destination types are the same.
            return new MutableDouble(object.getValue());
        }
    };

    /**
     * Public, unlike the other casters, so code outside this class can reuse it.
     */
    public final static Caster TO_STRING_ARR = new Caster<MutableDouble, KeyableArraySILObject<MutableString>>() {
        @Override
        public SILType<KeyableArraySILObject<MutableString>> getDestinationSILType() {
            return TypeInst.STRING_ARR;
        }

        @Override
        public KeyableArraySILObject<MutableString> cast(MutableDouble object) {
            if (object == null) return TypeInst.STRING_ARR.nullValue();
            // The single element uses MutableDouble's own toString, not the ".0" trimming that
            // TO_STRING applies, so the two casts may render the same number differently.
            return new GenericArraySILObject<>(Lists.newArrayList(new MutableString(object.toString())));
        }
    };
}
