package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.grammar.ASTAccessorExecutorNode;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps a name, a current value and a constant flag; the type is always read from the held value.
 * Every write goes through setAccessedValue, which refuses constants and otherwise updates the
 * held value or the last accessor's value.
 */
public class VariableImpl<T> implements Variable<T> {
    private static final Log LOG = LogFactory.getLog(VariableImpl.class);

    private String name;
    private SILValue<T> value;
    private boolean constant;

    public VariableImpl(String name, SILType<T> type) {
        this(false, name, type);
    }

    public VariableImpl(String name, SILValue<T> initialValue) {
        this(false, name, initialValue);
    }

    public VariableImpl(boolean isConstant, String name, SILType<T> type) {
        // A type-only constructor starts the variable with the value SILValueFactory.ofType builds
        // for that type.
        this(isConstant, name, SILValueFactory.<T>ofType(type));
    }

    public VariableImpl(boolean isConstant, String name, SILValue<T> value) {
        // Rejecting null here keeps getType from dereferencing null, since the value field is
        // never reassigned later.
        if (value==null) {
            String msg = String.format("Cannot create variable %s with null initial value " +
                "(not even type.nullValue()).", name);
            LOG.error(msg);
            throw new SILException(msg);
        }
        this.name = name;
        this.value = value;
        this.constant = isConstant;
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public SILType<T> getType() {
        return getValue().getType();
    }

    @Override
    public SILValue<T> getValue() {
        return value;
    }

    @Override
    public void setValue(SILValue value) {
        setAccessedValue(value, null);
    }
    
    @Override
    public boolean isConstant() {
        return this.constant;
    }
    
    @Override
    public void setAccessedValue(SILValue newValue, List<ASTAccessorExecutorNode> accessors) {
        // The constant check runs first, so writes through accessors into a constant are refused
        // too.
        if (isConstant()) {
            String msg = String.format("Illegal operation: attempt to modify constant value of variable >>%s<<!", getName());
            LOG.error(msg);
            throw new SILException(msg);
        }
        if (accessors==null) {
            // The held SILValue object is asked to take the new value; the field itself keeps
            // pointing at the same object.
            getValue().setValue(newValue);
            return;
        }
        // Only the last accessor's value is written; the list must be non-empty, or get(-1) throws
        // IndexOutOfBoundsException.
        accessors.get(accessors.size()-1).getValue().setValue(newValue);
    }
}
