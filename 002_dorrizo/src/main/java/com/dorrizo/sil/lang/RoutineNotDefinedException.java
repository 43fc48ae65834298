/*
 * SIL exception thrown when no routine signature fits the arguments.
 */
package com.dorrizo.sil.lang;

public class RoutineNotDefinedException extends SILException {

    public RoutineNotDefinedException(String message) {
        super(message);
    }

}
