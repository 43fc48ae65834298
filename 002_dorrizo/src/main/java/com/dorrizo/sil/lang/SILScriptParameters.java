package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.value.SILValue;

/**
 * This interface defines a generic parameter interface to SIL.
 * Callers may overload this interface in order to have control
 * over how to expose actual user parameters (i.e. parameters
 * that may be addressed by the SIL variable $argv).
 *
 */
public interface SILScriptParameters {
  /**
   * Returns the value to SIL layer, usually represented
   * as a SILValue object.
   * @return The SILValue representation of the arguments
   */
  public SILValue getArgv();
}
