package com.dorrizo.sil.lang;

/**
 * A SILException for a variable name that is not defined.
 */
public class VariableNotDefinedException extends SILException {
    private final String variableName;

    public VariableNotDefinedException(String msg, String variableName) {
        super(msg);
        this.variableName = variableName;
    }

    public String getVariableName() {
        return variableName;
    }
}
