package com.dorrizo.sil.lang;

import java.io.IOException;
import java.io.Reader;

/**
 * This interface represents a script source that should be used for interpretation
 *
 * A script source might be represented by a local file, network stream or a content stored on a server.
 */
public interface SILScriptSource {
  /**
   * This method gets a generic data Reader, used by parsers and interpreter
   * to get the actual script data.
   *
   * This stream is automatically closed after interpretation has finished.
   * This also implies, that getReader() could return new Reader instances for every call.
   *
   * @return The current Reader attached to the script source
   * @throws IOException In any case of I/O exception while opening the reader
   */
  public Reader getReader() throws IOException;

  /**
   * Returns the script name, may be overriden into human readable form.
   * @return The current script path / script name
   */
  public String getProgramName();

  /**
   * Returns the time stamp of the creation of this script.
   */
  public long getTimestamp();

  /**
   * Closes the <code>reader</code> returned by <code>getReader()</code>
   */
  public void close();
}
