package com.dorrizo.sil.lang;

/**
 * This exception is thrown in the case that a specific operation call fails.
 * 
 */
public class SILOperationException extends SILException {

  /**
   * Constructor for SILOperationException
   * 
   * @param s the error message to be passed to {@link SILException} container, preferrably human-readable
   */
  public SILOperationException(String s) {
    // This carries only a message. Unlike its SILException parent, it offers no constructor with a
    // cause.
    super(s);
  }
}
