package com.dorrizo.sil.lang;

import com.dorrizo.sil.config.SilConfigurationProvider;

import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This helper class maintains a list of every warning that
 * occured during the parsing of a SIL script. This list will be
 * printed after the script has been parsed. This is totally optional functionality,
 * and will only happen, when warnings are enabled in the SIL configuration.
 * 
 */
public class SILProgrammingWarnings {
  private final static Log LOG = LogFactory.getLog(SILProgrammingWarnings.class);

  /** Per-thread state: collected warnings and current line / additional info */
  private static class Holder {
    LinkedList<SILProgramWarning> warnings;
    
    /**
     * The line and info set by setupContext are stamped onto every following warning until they
     * are set again.
     */
    int currentLineNo = 0;
    String currentAdditionalInfo = null;
    
    private Holder() {
      this.warnings = new LinkedList<SILProgramWarning>();
    }
    
    public void addWarning(SILProgramWarning.Gravity g, String msg) {
      warnings.addLast(new SILProgramWarning(g, msg, currentLineNo, currentAdditionalInfo));
    }
  }
  
  // --- attributes
  private static final ThreadLocal<Holder> localVar 
  = new ThreadLocal<Holder>() {
    // Each thread gets its own Holder on first use, so localVar.get() never returns null.
    protected Holder initialValue() {
      return new Holder();
    }
  };
  
  private SILProgrammingWarnings() {
    return; 
  }
  
  /**
   * This method clears all warnings in this currently available context.
   */
  public static void clearWarnings() {
    // With warnings disabled, the existing holder is left untouched.
    if(! SilConfigurationProvider.getConfig().warningsEnabled() ) {
      return;
    }
    // The whole holder is replaced, which also resets the current line to 0 and the info to null.
    localVar.set(new Holder());
  }
  
  /**
   * Add a warning to the currently used context
   * @param g The gravity of the warning
   * @param msg The message to display
   */
  public static void addWarning(SILProgramWarning.Gravity g, String msg) {
    if(! SilConfigurationProvider.getConfig().warningsEnabled() ) {
      return;
    }
    
    Holder h = localVar.get();
    h.addWarning(g, msg);
  }

  /**
   * Setup context for (new) parsed script.
   * 
   * @param lineNo
   *          The new line number
   * @param info
   *          The new info string to print. May be null.
   */
  public static void setupContext(int lineNo, String info) {
    if(! SilConfigurationProvider.getConfig().warningsEnabled() ) {
      return;
    }
    
    Holder h = localVar.get();
    h.currentLineNo = lineNo;
    h.currentAdditionalInfo = info;
  }
  
  /**
   * Prints a short report. This will no have a detailed content, 
   * but just syntactic and semantic warnings.
   */
  public static void printReport() {
    if( (! SilConfigurationProvider.getConfig().warningsEnabled()) ) {
      LOG.debug("Printing report: not enabled");
      return;
    }
    
    Holder h = localVar.get();
    int no = 0;
    // An empty list produces only a debug message and no warning banner.
    if(h.warnings.size() == 0) {
      LOG.debug("Printing report: no warnings emitted ");
      return;
    }

    // These per-gravity counts feed the summary line. The total shown is the list size, which
    // equals their sum.
    int nSerious = 0, nStyle = 0, nFatal = 0;
    for(SILProgramWarning w : h.warnings) {
      switch(w.getGravity()) {
      case SERIOUS: nSerious++; break;
      case STYLE: nStyle++; break;
      case FATAL: nFatal++; break;
      } 
    }
    
    
    LOG.warn("============================================================================");
    LOG.warn(String.format("== Found %s code problems (potential: %d serious, %d style)(fatal: %d)", 
        h.warnings.size(), nSerious, nStyle, nFatal));
    LOG.warn("============================================================================");
    for(SILProgramWarning w : h.warnings) {
      no++;
      printWarning(no, w);
    }
    LOG.warn("============================================================================");
  }
  
  private static void printWarning(int no, SILProgramWarning w) {
    LOG.warn(String.format("[%d] %s, line %d: %s",no, w.getGravity(), w.getLineNo(), w.getMessage()));
  }
  
}
