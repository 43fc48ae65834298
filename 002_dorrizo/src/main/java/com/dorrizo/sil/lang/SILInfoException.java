package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.grammar.ErrorInfo;

/**
 * This exception contains error information, such as line/column/message. An
 * ErrorInfo instance representing all this stuff is kept in member variable.
 */
public class SILInfoException extends SILException {

  private static final long serialVersionUID = 1L;

  private ErrorInfo errorInfo;

  /**
   * Create info exception
   * 
   * @param line
   *          the error line
   * @param column
   *          the error column
   * @param message
   *          the error message, preferrably in human readable form
   */
  public SILInfoException(int line, int column, String message) {
    super(message);
    // The same message goes to the exception and to the ErrorInfo, so getMessage() and
    // getErrorInfo() report the same text.
    errorInfo = new ErrorInfo(line, column, message);
  }

  /**
   * Create info exception
   * 
   * @param line
   *          the error line
   * @param column
   *          the error column
   * @param message
   *          the error message, preferrably in human readable form
   * @param cause
   *          the cause of the error
   */
  public SILInfoException(int line, int column, String message, Throwable cause) {
    super(message, cause);
    // The cause is kept on the exception only. The ErrorInfo holds just line, column and message.
    errorInfo = new ErrorInfo(line, column, message);
  }

  /**
   * Gets the attached ErrorInfo instance
   * 
   * @return attached error info
   */
  public ErrorInfo getErrorInfo() {
    return errorInfo;
  }

}
