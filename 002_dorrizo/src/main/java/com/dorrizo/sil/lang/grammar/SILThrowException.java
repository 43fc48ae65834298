/*
 * Runtime exception that carries a SIL value; SILNode's interpret and check loops rethrow it past
 * their own error handling.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.value.SILValue;

/**
 * Wraps a thrown value.
 */
public class SILThrowException extends RuntimeException {
    private SILValue value;
    
    public SILThrowException(SILValue value) {
        // value must be non-null here.
        super(value.toStringValue());
        this.value = value;
    }
    
    public SILValue getValue() {
        return value;
    }
    
    public void setValue(SILValue value) {
        this.value = value;
    }
}
