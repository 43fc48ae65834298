package com.dorrizo.sil.lang;

import java.io.Serializable;

/**
 * This class represents a warning emitted by the runtime environment. 
 */
public class SILProgramWarning implements Serializable {
  public static enum Gravity { FATAL, SERIOUS, STYLE }
  
  // data
  private Gravity gravity;
  private String message;
  
  /** Currently processed script line number */
  private int lineNo;
  
  // --- methods
  /**
   * Creates a new SILProgramWarning instance
   * @param gravity The gravity of this warning
   * @param message The warning message
   * @param lineNo The line that emitted the warning
   * @param additionalInfo An additional info (may be null)
   */
  SILProgramWarning(Gravity gravity, String message, int lineNo, String additionalInfo) {
    // The constructor is package-private, so warnings are built from within this package, as
    // SILProgrammingWarnings does.
    this.gravity = gravity;
    this.message = message;
    // A non-null additionalInfo is appended in brackets, e.g. message "x" with info "y" becomes "x
    // [y]". A null adds nothing.
    if(additionalInfo != null)
      this.message += " ["+additionalInfo+"]";
    this.lineNo = lineNo;
  }
  
  
  /**
   * Returns the gravity of this warning
   * @return gravity of this warning
   */
  public Gravity getGravity() {
    return gravity;
  }
  
  
  /**
   * Returns the message of this warning
   * @return The message to print
   */
  public String getMessage() {
    return message;
  }


  /**
   * Returns the line number where this warning occured
   */
  public int getLineNo() {
    return lineNo;
  }
  
  @Override
  public String toString() {
    // Example output: "SERIOUS (line:12) : x [y]".
    return String.format("%s (line:%d) : %s", gravity, this.lineNo, this.message);
  }
}
