/*
 * Base SILType in which casting, native unary and binary operators, indexed access and function
 * access all throw UnsupportedSILOperationException until a subclass overrides them. It still
 * provides field access through a per-type list of FieldAccessorFactory objects supplied by the
 * subclass, a casting lookup for comparison operators that converts the right operand to this type
 * and reuses the native operation, and null detection built on nullValue plus the EQ operation.
 * register and unregister change the list returned by getFieldAccessorFactoriesList, so that list
 * must be modifiable.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.sil.lang.BinaryOperation;
import com.dorrizo.sil.lang.BinaryOperator;
import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.FieldAccessor;
import com.dorrizo.sil.lang.FunctionAccessor;
import com.dorrizo.sil.lang.IndexedAccessor;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.UnaryOperation;
import com.dorrizo.sil.lang.UnaryOperator;
import com.dorrizo.sil.lang.UnsupportedSILOperationException;
import com.dorrizo.sil.lang.type.ops.CastingBinaryOperation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractNoOpsSILType<T> implements SILType<T> {
    private static final Log LOG = LogFactory.getLog(AbstractNoOpsSILType.class);
    /**
     * Stored exactly as given and only handed back by getBaseTypeId.
     */
    private final String baseTypeId;

    protected AbstractNoOpsSILType(String baseTypeId) {
        this.baseTypeId = baseTypeId;
    }

    @Override
    public <DST> Caster<T, DST> casterTo(SILType<DST> destType) {
        // Throws even for a null destination; addIfRhsCastable treats a null caster as "not
        // castable", but this exception propagates to its caller instead.
        throw new UnsupportedSILOperationException(String.format("Casting to %s not supported.", destType));
    }

    @Override
    public <RHS, RET> BinaryOperation<T, RHS, RET> getNativeBinaryOperation(BinaryOperator op, SILType<RHS> rhsType)
        throws UnsupportedSILOperationException {
        // A null operator is tolerated here and shows as null in the message.
        String msg = String.format("Operator %s not supported with %s.", op != null ? op.name() : null, rhsType);
        throw new UnsupportedSILOperationException(msg);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public <RHS> List<BinaryOperation<T, RHS, ?>> getCastingBinaryOperations(BinaryOperator op, SILType<RHS> rhsType)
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

        // Collects every way the right operand can be converted so that the operator applies to
        // it.
        List<BinaryOperation<T, RHS, ?>> posOps = new ArrayList<BinaryOperation<T, RHS, ?>>();

        switch (op) {
            case GT:
            case GTE:
            case LT:
            case LTE:
            case EQ:
            case NEQ:
                // cast the RHS to this type and apply the native operation
                addIfRhsCastable(posOps, rhsType, this, getNativeBinaryOperation(op, this));
                // An empty list is turned into null, so callers only have to test for null.
                return posOps.size() > 0 ? posOps : null;
            // Non-comparison operators such as AND, OR or arithmetic have no casting variant at
            // this level.
            default:
                return null;
        }
    }

    @Override
    public <RET> UnaryOperation<T, RET> getNativeUnaryOperation(UnaryOperator op)
        throws UnsupportedSILOperationException {
        String msg = String.format("Operator %s not supported.", op != null ? op.name() : null);

        throw new UnsupportedSILOperationException(msg);
    }

    @Override
    public <RET> FieldAccessor<T, RET> getFieldAccessor(String fieldName) {
        // Factories are tried in registration order and the first one returning a non-null
        // accessor wins; a factory signals "not my field" by returning null.
        for (FieldAccessorFactory faf : getFieldAccessorFactoriesList()) {
            FieldAccessor<T, RET> fa = faf.create(fieldName);
            if (fa != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Found custom registered field accessor for field %s.", fieldName));
                }
                return fa;
            }
        }
        // No registered factory knew the field, so the lookup fails with an exception rather than
        // returning null.
        String msg = String.format("Field access not supported for field %s on type %s.", fieldName, getName());
        LOG.debug(msg);
        throw new UnsupportedSILOperationException(msg);
    }

    @Override
    public IndexedAccessor<T> getIndexedAccessor() {
        throw new UnsupportedSILOperationException("Indexed access not supported.");
    }

    @Override
    public <RET> FunctionAccessor<T, RET> getFunctionAccessor(String functionName) {
        throw new UnsupportedSILOperationException("Function accessors not supported.");
    }

    @Override
    public String stringify(T object) {
        // For a type named X and an object whose toString is v, produces "[X] v".
        return String.format("[%s] %s", getName(), object);
    }

    @Override
    public T nullValue() {
        return null;
    }

    @Override
    public boolean isNull(T object) {
        // The EQ lookup runs before the null shortcut below, so a type whose
        // getNativeBinaryOperation throws for EQ makes isNull throw even for a null object.
        BinaryOperation<T, T, MutableBoolean> eqOp = getNativeBinaryOperation(BinaryOperator.EQ, this);
        // Both null counts as null without calling EQ, which with the default EQ would throw on a
        // null lhs.
        if (object == null && nullValue() == null) {
            return true;
        }
        // Otherwise "null" means equal to this type's nullValue under this type's own EQ
        // operation.
        return eqOp.execute(object, nullValue()).getValue();
    }

    @Override
    public String getBaseTypeId() {
        return baseTypeId;
    }
    
    /**
     * Wraps op in a CastingBinaryOperation that first converts the right operand from srcType to
     * dstType; nothing is added when srcType returns a null caster.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected static <LHS, ORHS, RHS, RET> void addIfRhsCastable(
        List<BinaryOperation<LHS, ORHS, ?>> possibleOps,
        SILType<ORHS> srcType,
        SILType<RHS> dstType,
        BinaryOperation<LHS, RHS, RET> op) {
        Caster<ORHS, RHS> c = srcType.casterTo(dstType);
        if (c != null) {
            possibleOps.add(new CastingBinaryOperation(c, op));
        }
        
    }

    @Override
    public boolean isArray() {
        // Any non-zero cardinality counts as an array: BOOLEAN with 0 gives false, a cardinality-1
        // array type gives true.
        return getCardinality() != 0;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void registerFieldAccessorFactory(FieldAccessorFactory faf) {
        List<FieldAccessorFactory> fieldAccessorFactoriesList = getFieldAccessorFactoriesList();
        // Duplicates, judged by equals through contains, are ignored so a factory is never
        // consulted twice for one field.
        if (fieldAccessorFactoriesList.contains(faf)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Attempted to register already existing field accessor factory %s in type %s.", faf, getName()));
            }
            return;
        }
        fieldAccessorFactoriesList.add(faf);
    }

    @Override
    public void unregisterFieldAccessorFactory(FieldAccessorFactory faf) {
        // Removing a factory that was never registered simply leaves the list unchanged.
        getFieldAccessorFactoriesList().remove(faf);
    }

    /**
     * Subclasses may share one list across instances, as BooleanSILType does with a static list.
     */
    protected abstract List<FieldAccessorFactory> getFieldAccessorFactoriesList();

}
