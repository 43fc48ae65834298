package com.dorrizo.sil.lang;

/**
 * Exception thrown when an operation is not allowed by SIL for a specified sequence of operands,
 * therefore that operator is considered unsupported.
 */
public class UnsupportedSILOperationException extends SILException {

    public UnsupportedSILOperationException(String message) {
        super(message);
    }

    /**
     * This form keeps the underlying failure attached to the SIL error.
     */
    public UnsupportedSILOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
