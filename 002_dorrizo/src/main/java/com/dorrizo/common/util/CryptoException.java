package com.dorrizo.common.util;

/**
 * Raised by the crypto helpers when a key, a cipher or a stream operation fails.
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = 4519872340918234471L;

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
