package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.grammar.ParseException;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.IOException;

/**
 * This interface defines the interface for the SILParser and SILInterpreter
 */
public interface SILInterpreterExecutor {

  /**
   * This routine parses and interprets a SIL script
   * 
   * @return
   *         The return values of the script
   * @throws IOException When an I/O error occurred during the interpretion process
   * @throws ParseException When the script could not be parsed
   */
  public abstract SILValue[] interpret() throws IOException,
        com.dorrizo.sil.lang.grammar.ParseException;

}
