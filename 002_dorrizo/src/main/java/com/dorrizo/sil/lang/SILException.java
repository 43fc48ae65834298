package com.dorrizo.sil.lang;

/**
 * This class defines the general SILException.
 */
public class SILException extends RuntimeException {

  /**
   * Class constructor
   */
  public SILException(String s) {
    // Because this extends RuntimeException, methods that throw it need no throws clause.
    super(s);
  }

  /**
   * Creates a new SILException with specified message and cause.
   * 
   * @param message
   *          exception message
   * @param cause
   *          cause
   */
  public SILException(String message, Throwable cause) {
    super(message, cause);
  }

}
