/*
 * Supplies the six comparison operations (equal, not equal, less, less-or-equal, greater,
 * greater-or-equal) for types whose Java values are Comparable, each returning a new
 * MutableBoolean typed as BOOLEAN. Equality is decided by equals and ordering by the sign of
 * compareTo. getNativeBinaryOperation hands out these shared instances only when the right-hand
 * type equals this type, and returns null otherwise so the caller can try another route such as
 * the casting lookup in AbstractNoOpsSILType. Subclasses like BooleanSILType call it first and add
 * their own operators when it returns null.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.sil.lang.BinaryOperation;
import com.dorrizo.sil.lang.BinaryOperator;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDefaultOpsSILType<T extends Comparable<T>> extends AbstractNoOpsSILType<T> {
    private static final Log LOG = LogFactory.getLog(AbstractDefaultOpsSILType.class);

    protected AbstractDefaultOpsSILType(String baseTypeId) {
        super(baseTypeId);
    }
    
    /**
     * Overridable hook, but getNativeBinaryOperation below returns the EQ field directly rather
     * than calling this getter, so overriding it does not change what that switch hands out.
     */
    protected BinaryOperation<T, T, MutableBoolean> getEqOperation() {
        return EQ;
    }
    
    /**
     * Instance field rather than static, so each type instance carries its own operation objects;
     * a null lhs makes execute throw NullPointerException because equals is called on it.
     */
    protected final BinaryOperation<T, T, MutableBoolean> EQ = new BinaryOperation<T, T, MutableBoolean>() {

        @Override
        public SILType<MutableBoolean> getResultType() {
            return TypeInst.BOOLEAN;
        }

        @Override
        public MutableBoolean execute(T lhs, T rhs) {
            return new MutableBoolean(lhs.equals(rhs));
        }
    };
    
    protected BinaryOperation<T, T, MutableBoolean> getNeqOperation() {
        return NEQ;
    }
    
    protected final BinaryOperation<T, T, MutableBoolean> NEQ = new BinaryOperation<T, T, MutableBoolean>() {

        @Override
        public SILType<MutableBoolean> getResultType() {
            return TypeInst.BOOLEAN;
        }

        @Override
        public MutableBoolean execute(T lhs, T rhs) {
            return new MutableBoolean(!lhs.equals(rhs));
        }
    };
    
    protected BinaryOperation<T, T, MutableBoolean> getLtOperation() {
        return LT;
    }
    
    /**
     * Only the sign of compareTo matters: a result of -1 or -5 both give true, 0 or any positive
     * value gives false.
     */
    protected final BinaryOperation<T, T, MutableBoolean> LT = new BinaryOperation<T, T, MutableBoolean>() {

        @Override
        public SILType<MutableBoolean> getResultType() {
            return TypeInst.BOOLEAN;
        }

        @Override
        public MutableBoolean execute(T lhs, T rhs) {
            return new MutableBoolean(lhs.compareTo(rhs) < 0);
        }
    };
    
    protected BinaryOperation<T, T, MutableBoolean> getLteOperation() {
        return LTE;
    }
    
    protected final BinaryOperation<T, T, MutableBoolean> LTE = new BinaryOperation<T, T, MutableBoolean>() {

        @Override
        public SILType<MutableBoolean> getResultType() {
            return TypeInst.BOOLEAN;
        }

        @Override
        public MutableBoolean execute(T lhs, T rhs) {
            return new MutableBoolean(lhs.compareTo(rhs) <= 0);
        }
    };
    
    protected BinaryOperation<T, T, MutableBoolean> getGtOperation() {
        return GT;
    }
    
    protected final BinaryOperation<T, T, MutableBoolean> GT = new BinaryOperation<T, T, MutableBoolean>() {

        @Override
        public SILType<MutableBoolean> getResultType() {
            return TypeInst.BOOLEAN;
        }

        @Override
        public MutableBoolean execute(T lhs, T rhs) {
            return new MutableBoolean(lhs.compareTo(rhs) > 0);
        }
    };
    
    protected BinaryOperation<T, T, MutableBoolean> getGteOperation() {
        return GTE;
    }
    
    protected final BinaryOperation<T, T, MutableBoolean> GTE = new BinaryOperation<T, T, MutableBoolean>() {

        @Override
        public SILType<MutableBoolean> getResultType() {
            return TypeInst.BOOLEAN;
        }

        @Override
        public MutableBoolean execute(T lhs, T rhs) {
            return new MutableBoolean(lhs.compareTo(rhs) >= 0);
        }
    };
    
    @SuppressWarnings("unchecked")
    @Override
    public <RHS, RET> BinaryOperation<T, RHS, RET> getNativeBinaryOperation(BinaryOperator op, SILType<RHS> rhsType) {
        // A null operator is a programming error and is logged at error level and thrown, whereas
        // a null right-hand type is only logged at debug level and yields null.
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
        // Only same-type operands are handled natively; for a right type that differs from this
        // one the lookup returns null and leaves conversion to getCastingBinaryOperations.
        if (!rhsType.equals(this)) {
            return null;
        }
        switch (op) {
            case EQ:
                // The unchecked cast relies on the equality check above making RHS the same as T;
                // the caller must also expect MutableBoolean as RET.
                return (BinaryOperation<T, RHS, RET>) EQ;
            case NEQ:
                return (BinaryOperation<T, RHS, RET>) NEQ;
            case LT:
                return (BinaryOperation<T, RHS, RET>) LT;
            case LTE:
                return (BinaryOperation<T, RHS, RET>) LTE;
            case GT:
                return (BinaryOperation<T, RHS, RET>) GT;
            case GTE:
                return (BinaryOperation<T, RHS, RET>) GTE;
            // Any other operator, such as AND or OR, yields null here instead of the exception the
            // base class throws, which lets subclasses detect the miss and handle it.
            default:
                return null;
        }
    }
}
