/*
 * A SILException subtype that carries only a message string.
 */
package com.dorrizo.sil.lang;

public class VariableAlreadyDefinedException extends SILException {
    public VariableAlreadyDefinedException(String msg) {
        super(msg);
    }    
}
