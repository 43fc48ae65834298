package com.dorrizo.sil.lang;

/**
 * The exception, that represents a structural error. This should be either created by the parser
 * or during the process of interpretion.
 * 
 */
public class SILStructureException extends SILException {
  
  /**
   * Constructor for SILStructureException
   * @param message the error message to be passed to the {@link SILException} container
   */
  public SILStructureException(String message) {
    // This is a distinct subtype so callers can catch structural errors apart from other
    // SILException kinds. It otherwise behaves the same.
    super(message);
  }
  
  /**
   * Creates a new SILStructureException with specified message and cause.
   * @param message exception message
   * @param cause cause
   */
  public SILStructureException(String message, Throwable cause) {
   super(message,cause);
  }

}
