package com.dorrizo.sil.lang;

/**
 * A SILException for a routine called with parameters it cannot take.
 */
public class RoutineException extends SILException {

    public RoutineException(String message) {
        super(message);
    }

}
