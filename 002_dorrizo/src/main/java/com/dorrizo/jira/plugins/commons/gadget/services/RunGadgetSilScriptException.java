/*
 * A script-runtime exception that carries a Motivation code, so callers can tell why a gadget
 * script operation failed without parsing the message. The routines and service here raise it for
 * a missing label, denied access, a missing script and general errors.
 */
package com.dorrizo.jira.plugins.commons.gadget.services;

import com.dorrizo.sil.lang.SILException;

public class RunGadgetSilScriptException extends SILException {

    private static final long serialVersionUID = 2135971895576949874L;

    public enum Motivation {
        NOT_ALLOWED,
        NOTHING_TO_RUN,
        GENERAL,
        LABEL_PARAMETER_REQUIRED
    }
    
    private Motivation motivation;
    
    public RunGadgetSilScriptException(Motivation m, String message) {
        super(message);
        motivation = m;
    }
    
    public RunGadgetSilScriptException(Motivation m, String message, Throwable cause) {
        super(message, cause);
        motivation = m;
    }

    public Motivation getMotivation() {
        return motivation;
    }
}
