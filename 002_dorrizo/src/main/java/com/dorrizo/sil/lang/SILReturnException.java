package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.value.SILValue;

/**
 * This exception is thrown when a normal return, as specified by the SIL language. 
 */
public class SILReturnException extends RuntimeException {

  private SILValue[] returnValues;
  
  /**
   * Creates a new SILReturnException containing the return values
   * @param retarr the SILValue array containing the return values of the script
   */
  public SILReturnException(SILValue[] retarr) {
    // The array is stored as given, not copied. It is thrown to unwind interpretation out to where
    // return values are collected.
    returnValues = retarr;
  }
  /**
   * Retrieve the return values of the script
   * @return The return values
   */
  public SILValue[] getReturnValues() {
    return returnValues;
  }
}
