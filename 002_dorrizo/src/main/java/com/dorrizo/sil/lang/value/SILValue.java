/*
 * Pairs a SIL type with the raw object it describes, and routes every operation through that type.
 * Conversion uses a caster the type supplies; arithmetic, comparison and logic use native or
 * casting binary operations; field, index and function access use accessors looked up on the type.
 * Each method that produces a result wraps it in a new SILValue, built from the result type
 * reported by the caster, operation or accessor, so chained calls keep type and object together.
 * The type is fixed at construction and is never null, while the held object can be replaced by
 * reference or updated through the type. Values whose type has a cardinality above zero count as
 * arrays and also support size, contains and iteration.
 */
package com.dorrizo.sil.lang.value;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.MutableDate;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.MutableLong;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.BinaryOperation;
import com.dorrizo.sil.lang.BinaryOperator;
import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.FieldAccessor;
import com.dorrizo.sil.lang.FunctionAccessor;
import com.dorrizo.sil.lang.IncompatibleTypesException;
import com.dorrizo.sil.lang.IndexedAccessor;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.UnaryOperation;
import com.dorrizo.sil.lang.UnaryOperator;
import com.dorrizo.sil.lang.UnsupportedSILOperationException;
import com.dorrizo.sil.lang.type.StringSILType;
import com.dorrizo.sil.lang.type.TimeInterval;
import com.dorrizo.sil.lang.type.TypeInst;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SILValue<T> implements Iterable<SILValue> {

    private static final Log LOG = LogFactory.getLog(SILValue.class);

    /**
     * Set once in the constructor and never null, since nearly every method dereferences it; the
     * generic parameter ties it to the kind of object held in object.
     */
    private SILType<T> type;
    /**
     * May be null or whatever the type uses as its null value; null checks go through type.isNull
     * rather than a direct comparison.
     */
    private T object;

    public SILValue(SILType<T> type, T object) {
        // Rejected up front because toString, isNull and every operation call methods on the type.
        if (type == null) {
            String msg = "Cannot build a new SILValue with null type";
            LOG.error(msg);
            throw new SILException(msg);
        }
        this.type = type;
        this.object = object;
    }

    public SILValue(SILType<T> type) {
        // Starts from whatever the type reports as its null value; the guard passes null on for a
        // null type so that the other constructor raises its own error.
        this(type, (type != null) ? type.nullValue() : null);
    }

    public SILType<T> getType() {
        return type;
    }

    public T getObject() {
        return object;
    }

    /**
     * Replaces the held object, so the caller and this value share that object afterwards and
     * in-place changes show through both.
     */
    public void setReference(T object) {
        this.object = object;
    }

    public void setValue(T object) {
        // Unlike setReference, keeps the current object reference and hands both objects to the
        // type, which decides how the new content is applied.
        type.setValue(this.object, object);
    }

    public void setReference(SILValue<T> that) {
        // Afterwards both SILValues hold the very same object, not copies of it.
        this.object = that.object;
    }

    public void setValue(SILValue<T> that) {
        this.type.setValue(this.object, that.object);
    }

    public String toString() {
        return type.stringify(object);
    }

    public boolean isNull() {
        return type.isNull(object);
    }

    public boolean isArray() {
        // Arrays are recognised by type cardinality alone; a cardinality of zero or below counts
        // as a non-array.
        return type.getCardinality() > 0;
    }

    // ---- convenience methods for conversion

    /**
     * Converts the current value to the destination type and wraps the converted value in a new SILValue instance
     * having the destination type.
     * If the source and target types are identical then either a clone of this instance or this instance itself
     * is returned, depending on {@code clone}.
     */
    public <DST> SILValue<DST> to(SILType<DST> targetType, boolean clone) {
        if (targetType == null) {
            String msg = "Cannot convert to null target type";
            LOG.error(msg);
            throw new IncompatibleTypesException(msg);
        }
        // Identical types skip the caster lookup; with clone false the caller gets this very
        // instance, so changes to the result also change this value.
        if (this.type.equals(targetType)) {
            if (clone) {
                return (SILValue<DST>) this.clone();
            } else {
                return (SILValue<DST>) this;
            }
        }
        // The source type supplies the caster, and null means the type offers no conversion to the
        // target.
        Caster<T, DST> caster = this.type.casterTo(targetType);
        if (caster == null) {
            String msg = String.format("Cannot convert %s to %s", this.type.getName(), targetType.getName());
            LOG.error(msg);
            throw new IncompatibleTypesException(msg);
        }
        // The result takes the type reported by the caster rather than targetType itself.
        return new SILValue<DST>(caster.getDestinationSILType(), caster.cast(this.getObject()));
    }

    public <DST> SILValue<DST> to(SILType<DST> targetType) {
        // Defaults to cloning, so a same-type conversion returns an independent copy.
        return this.to(targetType, true);
    }

    // ---- extract typed results

    public <DST> List<DST> toArray(SILType<DST> targetType) {
        ArraySILType<KeyableArraySILObject<DST>, DST> target;
        // A scalar target is promoted to an array of that type, so callers may pass either the
        // element type or an array type.
        if (!targetType.isArray()) {
            target = (ArraySILType<KeyableArraySILObject<DST>, DST>) (new TypeInst()).arrayOf(targetType);
        } else {
            target = (ArraySILType<KeyableArraySILObject<DST>, DST>) targetType;
        }
        // Goes through the cloning conversion, so the returned list belongs to a copy when this
        // value already has the target array type.
        return this.<KeyableArraySILObject<DST>>to(target).getObject().getList();
    }

    public String toStringValue() {
        // No clone is requested because only the plain Java value is read out of the converted
        // holder.
        return this.<MutableString>to(TypeInst.STRING, false).getObject().getValue();
    }

    public List<String> toStringArray() {
        List<MutableString> list = this.<KeyableArraySILObject<MutableString>>to(TypeInst.STRING_ARR, false).getObject().getList();
        // A missing or empty list both yield a new empty list, so callers never receive null.
        if ((list == null) || list.isEmpty()) {
            return new ArrayList<String>();
        }
        List<String> result = new ArrayList<String>(list.size());
        for (MutableString ms : list) {
            result.add(ms.getValue());
        }
        return result;
    }

    public boolean toBoolValue() {
        return this.<MutableBoolean>to(TypeInst.BOOLEAN, false).getObject().getValue();
    }

    public Calendar toDateValue() {
        // Checked before conversion so a null date gives Java null instead of whatever the
        // converted date holder would contain.
        if (this.isNull()) {
            return null;
        }
        return this.<MutableDate>to(TypeInst.DATE, false).getObject().getValue();
    }

    public TimeInterval toIntervalValue() {
        // The value converts to the interval type's MutableLong, and that long is wrapped in a
        // TimeInterval.
        return new TimeInterval(this.<MutableLong>to(TypeInst.INTERVAL, false).getObject().getValue());
    }

    public double toDoubleValue() {
        return this.<MutableDouble>to(TypeInst.NUMBER, false).getObject().getValue();
    }

    // ---- binary operations

    public <RHS, RET> SILValue<RET> plus(SILValue<RHS> rhsValue) {
        // Each arithmetic, comparison and logical method is a shorthand for executeBinaryOp with a
        // fixed operator; the actual result type comes from the operation that is found, not from
        // the method signature.
        return executeBinaryOp(BinaryOperator.PLUS, rhsValue);
    }

    public <RHS, RET> SILValue<RET> minus(SILValue<RHS> rhsValue) {
        return executeBinaryOp(BinaryOperator.MINUS, rhsValue);
    }

    public <RHS, RET> SILValue<RET> mult(SILValue<RHS> rhsValue) {
        return executeBinaryOp(BinaryOperator.MULT, rhsValue);
    }

    public <RHS, RET> SILValue<RET> div(SILValue<RHS> rhsValue) {
        return executeBinaryOp(BinaryOperator.DIV, rhsValue);
    }

    public <RHS, RET> SILValue<RET> mod(SILValue<RHS> rhsValue) {
        return executeBinaryOp(BinaryOperator.MOD, rhsValue);
    }

    public <RHS> SILValue<MutableBoolean> eq(SILValue<RHS> rhsValue) {
        return executeBinaryOp(BinaryOperator.EQ, rhsValue);
    }

    public <RHS> SILValue<MutableBoolean> neq(SILValue<RHS> rhsValue) {
        return executeBinaryOp(BinaryOperator.NEQ, rhsValue);
    }

    public <RHS> SILValue<MutableBoolean> lt(SILValue<RHS> rhsValue) {
        return executeBinaryOp(BinaryOperator.LT, rhsValue);
    }

    public <RHS> SILValue<MutableBoolean> gt(SILValue<RHS> rhsValue) {
        return executeBinaryOp(BinaryOperator.GT, rhsValue);
    }

    public <RHS> SILValue<MutableBoolean> lte(SILValue<RHS> rhsValue) {
        return executeBinaryOp(BinaryOperator.LTE, rhsValue);
    }

    public <RHS> SILValue<MutableBoolean> gte(SILValue<RHS> rhsValue) {
        return executeBinaryOp(BinaryOperator.GTE, rhsValue);
    }

    public <RHS> SILValue<MutableBoolean> and(SILValue<RHS> rhsValue) {
        return executeBinaryOp(BinaryOperator.AND, rhsValue);
    }

    public <RHS> SILValue<MutableBoolean> or(SILValue<RHS> rhsValue) {
        return executeBinaryOp(BinaryOperator.OR, rhsValue);
    }

    // ---- unary operations

    public SILValue<T> not() {
        // Unary shorthands are declared to return SILValue<T>, but the result type is the one
        // reported by the operation found.
        return executeUnaryOp(UnaryOperator.NOT);
    }

    public SILValue<T> minus() {
        return executeUnaryOp(UnaryOperator.MINUS);
    }

    // ---- other operations

    public int size() {
        if (this.isArray()) {
            // Arrays delegate to their array type; a string is the only scalar with a size, and
            // any other type throws.
            return ((ArraySILType<T, ?>) this.type).size(object);
        }
        if (this.type.equals(TypeInst.STRING)) {
            return ((StringSILType) type).size((MutableString) object);
        }
        String message = "Attempted to get size of a non-array";
        LOG.error(message);
        throw new UnsupportedSILOperationException(message);
    }

    public boolean contains(SILValue element) {
        if (this.isArray()) {
            // Only the element's raw object is passed, so the array type alone decides matching;
            // the element's own SIL type is not compared here.
            return ((ArraySILType) this.type).contains(element.object, this.object);
        }
        String message = "Attempted to execute contains on a non-array";
        LOG.error(message);
        throw new UnsupportedSILOperationException(message);
    }

    public <RET> SILValue<RET> getField(String fieldName) {

        // Lookup throws if the type has no such field; the new value combines the accessor's
        // result type with the object it returns.
        FieldAccessor<T, RET> fieldAccessor = this.getFieldAccessor(fieldName);

        return new SILValue<RET>(fieldAccessor.getResultType(), fieldAccessor.get(this.getObject()));

    }

    public <RET> SILValue<RET> getIndex(String index) {
        // String and int indexes are wrapped as SIL string and number values so a single accessor
        // serves both; for example getIndex(2) passes a number value holding 2.0.
        return this.getIndex(SILValueFactory.string(index));
    }

    public <RET> SILValue<RET> getIndex(int index) {
        return this.getIndex(SILValueFactory.number(index));
    }

    public <RET> SILValue<RET> getIndex(SILValue index) {

        // Unlike field and function access, the accessor already returns a SILValue, so no
        // wrapping happens and RET is only an unchecked cast.
        IndexedAccessor<T> indexedAccessor =  this.getIndexedAccessor();

        //noinspection unchecked
        return (SILValue<RET>) indexedAccessor.get(this.getObject(), index);

    }

    public <RET> SILValue<RET> callFunction(String fName, SILValue ... params) {

        // params are passed on unconverted together with this value's raw object; a missing
        // function is an error, not a null result.
        FunctionAccessor<T, RET> functionAccessor = this.type.getFunctionAccessor(fName);
        if (functionAccessor == null) {
            String msg = String.format("Cannot find function accessor for %s", fName);
            LOG.error(msg);
            throw new SILException(msg);
        }

        return new SILValue<RET>(functionAccessor.getResultType(), functionAccessor.execute(this.getObject(), params));

    }

    // ---- low level operations

    public <RET> SILValue<RET> executeUnaryOp(UnaryOperator op) {

        if (op == null) {
            String msg = "Null operator provided";
            LOG.error(msg);
            throw new UnsupportedSILOperationException(msg);
        }

        // Only native unary operations are tried; there is no casting fallback as in
        // executeBinaryOp.
        UnaryOperation<T, RET> operation = type.getNativeUnaryOperation(op);
        if (operation != null) {
            return new SILValue<RET>(operation.getResultType(), operation.execute(this.object));
        } else {
            String msg = String.format("Unsupported %s unary operation for %s",
                    op.name(), toString());
            LOG.error(msg);
            throw new UnsupportedSILOperationException(msg);
        }
    }

    public <RHS, RET> SILValue<RET> executeBinaryOp(BinaryOperator op, SILValue<RHS> rhsValue) {

        BinaryOperation<T, RHS, RET> operation;
        List<BinaryOperation<T, RHS, ?>> posOps;

        if (op == null) {
            String msg = "Null operator provided";
            LOG.error(msg);
            throw new UnsupportedSILOperationException(msg);
        }

        if (rhsValue == null) {
            String msg = String.format("RHS value is null in %s operation.", op.name());
            LOG.error(msg);
            throw new UnsupportedSILOperationException(msg);
        }

        try {
            // First choice is an operation the left type defines directly for the right type; an
            // UnsupportedSILOperationException from the lookup or the execution is swallowed so
            // the casting candidates still get a chance.
            operation = type.getNativeBinaryOperation(op, rhsValue.getType());
            if (operation != null) {
                return new SILValue<RET>(operation.getResultType(),
                        operation.execute(object, rhsValue.object));
            }
        } catch (UnsupportedSILOperationException ignore) {
        }

        // no native operation: try the casting operations in turn
        posOps = type.getCastingBinaryOperations(op, rhsValue.getType());
        // Candidates run in the order the type returns them, and the first that completes without
        // an exception wins; for example, if the first throws and the second succeeds, the
        // second's result is returned and the failure shows only in debug logs.
        if (posOps != null) {
            for (BinaryOperation<T, RHS, ?> posOp : posOps) {
                try {
                    return new SILValue<RET>((SILType<RET>) posOp.getResultType(), (RET) posOp.execute(object, rhsValue.object));
                } catch (Exception ex) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Could not execute casting operation %s (reason: %s). Continue.", posOp, ex.getMessage()));
                    }
                }
            }
        }

        // Reached when the native operation was missing or failed and every casting candidate
        // failed or none existed.
        String msg = String.format("Unsupported %s operation between %s and %s",
                op.name(), toString(), rhsValue.toString());
        LOG.error(msg);
        throw new UnsupportedSILOperationException(msg);

    }

    @Override
    public SILValue<T> clone() {
        // How deep the copy goes depends on the type's copyObject; the type instance itself is
        // shared.
        return new SILValue<T>(type, type.copyObject(object));
    }

    // ---- Object overrides

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SILValue silValue = (SILValue) o;

        // Equal only when both the held objects and the types are equal, with two null objects
        // counting as equal; hashCode combines the same two parts.
        return !(object != null ? !object.equals(silValue.object) : silValue.object != null)
                && type.equals(silValue.type);
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + (object != null ? object.hashCode() : 0);
        return result;
    }


    // ---- helper methods

    private <RET> FieldAccessor<T, RET> getFieldAccessor(String fieldName) {

        FieldAccessor<T, RET> fieldAccessor = type.getFieldAccessor(fieldName);
        // Turns a missing accessor into a SILException so callers never dereference null.
        if (fieldAccessor == null) {
            String msg = String.format("Cannot find field accessor for %s", fieldName);
            LOG.error(msg);
            throw new SILException(msg);
        }

        return fieldAccessor;

    }

    private IndexedAccessor<T> getIndexedAccessor() {

        IndexedAccessor<T> indexedAccessor = type.getIndexedAccessor();
        if (indexedAccessor == null) {
            String msg = String.format("Cannot find index accessor for %s", this);
            LOG.error(msg);
            throw new SILException(msg);
        }

        return indexedAccessor;

    }

    // ---- implement iterable

    @Override
    public Iterator<SILValue> iterator() {
        // Same cardinality test as isArray; each raw element is wrapped with the array's inner
        // type, so iterating a number array yields number SILValues.
        if (this.type.getCardinality() > 0) {
            ArraySILType<T, ?> arrType = (ArraySILType<T, ?>) this.type;
            return new SILValueIterator(arrType.iterator(object), arrType.getInnerType());
        } else {
            String msg = String.format("Iterating not supported over %s", this);
            LOG.error(msg);
            throw new SILException(msg);
        }
    }

    /**
     * Adapts a raw element iterator into an iterator of SILValues that all share one element type.
     */
    private class SILValueIterator <ELT> implements Iterator<SILValue<ELT>> {

        private Iterator<ELT> objIterator;
        private SILType<ELT> elType;

        private SILValueIterator(Iterator<ELT> objIterator, SILType<ELT> elType) {
            if ((objIterator == null) || (elType == null)) {
                String msg = String.format("Cannot create iterator for type %s and element iterator %s", elType, objIterator);
                LOG.error(msg);
                throw new SILException(msg);
            }
            this.objIterator = objIterator;
            this.elType = elType;
        }

        @Override
        public boolean hasNext() {
            return objIterator.hasNext();
        }

        @Override
        public SILValue<ELT> next() {
            // Each call builds a new SILValue around the raw element, so the wrapper and the array
            // share that element object.
            return new SILValue<ELT>(elType, objIterator.next());
        }

        @Override
        public void remove() {
            // Removal goes straight to the underlying iterator, so it acts on the array object
            // held by the outer value whenever that iterator supports it.
            objIterator.remove();
        }

    }

}
