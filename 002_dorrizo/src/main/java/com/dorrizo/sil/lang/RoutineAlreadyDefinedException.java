/*
 * SIL exception built with a message about an already-defined routine.
 */
package com.dorrizo.sil.lang;

public class RoutineAlreadyDefinedException extends SILException {
    public RoutineAlreadyDefinedException(String message) {
        super(message);
    }
}
