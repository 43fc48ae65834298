/*
 * BOOLEAN type over MutableBoolean values. On top of the inherited comparisons it adds AND and OR
 * for BOOLEAN right operands and NOT, and it can cast to STRING, to BOOLEAN and to cardinality-1
 * arrays whose inner type it can cast to. Its null handling differs from the base: nullValue is a
 * fresh false and isNull always answers false. Every instance shares one static list of field
 * accessor factories.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.BinaryOperation;
import com.dorrizo.sil.lang.BinaryOperator;
import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.IncompatibleValueException;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.UnaryOperation;
import com.dorrizo.sil.lang.UnaryOperator;
import com.dorrizo.sil.lang.UnsupportedSILOperationException;
import com.dorrizo.sil.lang.utils.SILLangUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BooleanSILType extends AbstractDefaultOpsSILType<MutableBoolean>{
    
    private static final Log LOG = LogFactory.getLog(BooleanSILType.class);
    
    protected BooleanSILType(String baseTypeId) {
        super(baseTypeId);
    }

    @Override
    public int getCardinality() {
        // Zero marks a scalar, so isArray reports false.
        return 0;
    }

    @Override
    public String getName() {
        return "BOOLEAN";
    }
    
    @Override
    public MutableBoolean copyObject(MutableBoolean object) {
        // A null object copies to null; otherwise a new MutableBoolean with the same boolean value
        // is returned.
        if (object == null) {
            return null;
        }
        return new MutableBoolean(object.getValue());
    }
    
    @Override
    public void setValue(MutableBoolean object, MutableBoolean value) {
        // Both sides must be non-null; the message names the target when both are null because
        // that side is checked first.
        if (object == null || value == null) {
            String msg = String.format("Unsupported null %s object", object == null ? "target" : "source");
            LOG.error(msg);
            throw new IncompatibleValueException(msg);
        }
        object.setValue(value.getValue());
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <RHS, RET> BinaryOperation<MutableBoolean, RHS, RET> getNativeBinaryOperation(BinaryOperator op, SILType<RHS> rhsType)
        throws UnsupportedSILOperationException {
        // Comparisons with a BOOLEAN right operand come from the parent; a null operator is
        // already rejected there, so op.name() below cannot fail for that reason.
        BinaryOperation<MutableBoolean, RHS, RET> bo = super.getNativeBinaryOperation(op, rhsType);
        if (bo != null) {
            return bo;
        }
        switch(op) {
            case AND:
                // AND needs a BOOLEAN right operand; any other right type yields null rather than
                // an exception.
                if (rhsType.equals(TypeInst.BOOLEAN)) {
                    // boolean to boolean
                    return (BinaryOperation<MutableBoolean, RHS, RET>) AND_BOOLEAN;
                } else {
                    return null;
                }
            case OR:
                if (rhsType.equals(TypeInst.BOOLEAN)) {
                    // boolean to boolean
                    return (BinaryOperation<MutableBoolean, RHS, RET>) OR_BOOLEAN;
                } else {
                    return null;
                }
            // Also reached by comparison operators whose right type differs: EQ with a STRING
            // right operand gets null from the parent and then throws here.
            default:
                String msg = String.format("Operator %s not supported.", op.name());
                LOG.debug(msg);
                throw new UnsupportedSILOperationException(msg);
        }
    }
    
    /**
     * Stateless and static, so one instance serves every BooleanSILType; execute builds a new
     * MutableBoolean from the left operand and applies and to it.
     */
    private static final BinaryOperation<MutableBoolean, MutableBoolean, MutableBoolean> AND_BOOLEAN =
        new BinaryOperation<MutableBoolean, MutableBoolean, MutableBoolean>() {
        
        @Override
        public MutableBoolean execute(MutableBoolean lhs, MutableBoolean rhs) {
            return new MutableBoolean(lhs).and(rhs);
        }
        
        @Override
        public SILType<MutableBoolean> getResultType() {
            return TypeInst.BOOLEAN;
        }
    };
    
    private static final BinaryOperation<MutableBoolean, MutableBoolean, MutableBoolean> OR_BOOLEAN =
        new BinaryOperation<MutableBoolean, MutableBoolean, MutableBoolean>() {
        
        @Override
        public MutableBoolean execute(MutableBoolean lhs, MutableBoolean rhs) {
            return new MutableBoolean(lhs).or(rhs);
        }
        
        @Override
        public SILType<MutableBoolean> getResultType() {
            return TypeInst.BOOLEAN;
        }
    };
    
    @SuppressWarnings("unchecked")
    @Override
    public <RET> UnaryOperation<MutableBoolean, RET> getNativeUnaryOperation(UnaryOperator op)
        throws UnsupportedSILOperationException {
        // A null operator is treated as a programming error, logged at error level, as in the
        // binary lookup.
        if (op == null) {
            String msg = "Null operator";
            LOG.error(msg);
            throw new SILException(msg);
        }
        switch (op) {
            // NOT is the only unary operator this type supports.
            case NOT:
                return (UnaryOperation<MutableBoolean, RET>) NOT_BOOLEAN;
            default:
                String msg = String.format("Operator %s not supported.", op.name());
                LOG.debug(msg);
                throw new UnsupportedSILOperationException(msg);
        }
    }
    
    private static final UnaryOperation<MutableBoolean, MutableBoolean> NOT_BOOLEAN =
        new UnaryOperation<MutableBoolean, MutableBoolean>() {
        
        @Override
        public SILType<MutableBoolean> getResultType() {
            return TypeInst.BOOLEAN;
        }

        @Override
        public MutableBoolean execute(MutableBoolean object) {
            return new MutableBoolean(object).not();
        }
    };
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <DST> Caster<MutableBoolean, DST> casterTo(SILType<DST> destType) {
        // A null destination yields null here, whereas the base implementation would throw.
        if (destType == null) {
            return null;
        }
        // Checked in order: STRING, then BOOLEAN, then any cardinality-1 array; every other
        // destination falls to the base class, which throws.
        if (destType.equals(TypeInst.STRING)) {
            return (Caster<MutableBoolean, DST>) TO_STRING;
        } else if (destType.equals(TypeInst.BOOLEAN)) {
            return (Caster<MutableBoolean, DST>) TO_BOOLEAN;
        } else if (destType.getCardinality() == 1) {
            // we can convert any scalar value to equivalent type 1 array or to type 1 array of equivalent primitive value
            SILType<DST> innerType = ((ArraySILType) destType).getInnerType();
            if (!SILLangUtils.canCast(this, innerType)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Cannot cast %s to %s :", this, destType));
                }
                return null;
            }
            return new PrimitiveToArrayCaster<MutableBoolean, DST>(this, destType);
        } else {
            return super.casterTo(destType);
        }
    }
    
    /**
     * Produces "true" or "false" through String.valueOf; a null input maps to STRING's null value.
     */
    private static final Caster TO_STRING = new Caster<MutableBoolean, MutableString>() {
        @Override
        public SILType<MutableString> getDestinationSILType() {
            return TypeInst.STRING;
        }
        @Override
        public MutableString cast(MutableBoolean object) {
            if (object == null) {
                return TypeInst.STRING.nullValue();
            }
            return new MutableString(String.valueOf(object.getValue()));
        }
    };
    
    /**
     * Returns a new MutableBoolean built from the input; a null input maps to BOOLEAN's null
     * value.
     */
    private static final Caster TO_BOOLEAN = new Caster<MutableBoolean, MutableBoolean>() {
        @Override
        public SILType<MutableBoolean> getDestinationSILType() {
            return TypeInst.BOOLEAN;
        }
        @Override
        public MutableBoolean cast(MutableBoolean object) {
            if (object == null) {
                return TypeInst.BOOLEAN.nullValue();
            }
            return new MutableBoolean(object);
        }
    };
    
    @Override
    public MutableBoolean nullValue() {
        // A fresh false on every call, so a caller that mutates the result does not affect later
        // calls.
        return new MutableBoolean(false);
    }
    
    @Override
    public boolean isNull(MutableBoolean object) {
        // Always false, even for a null reference or a false value; the EQ-based check inherited
        // from the base class is not used for BOOLEAN.
        return false;
    }
    
    /**
     * Static, so a factory registered through any BooleanSILType instance is seen by every other
     * instance.
     */
    private static final List<FieldAccessorFactory> fieldAccessorFactories = new ArrayList<FieldAccessorFactory>();
    
    @Override
    protected List<FieldAccessorFactory> getFieldAccessorFactoriesList() {
        return fieldAccessorFactories;
    }
}
