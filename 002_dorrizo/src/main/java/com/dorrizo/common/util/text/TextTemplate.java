package com.dorrizo.common.util.text;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Text template processing. This class is generic and should take adavantage of other engine functionality (for example, allowing Freemaker templates,
 * etc.).
 * <p/>
 * This is a base template processor, which substitutes placeholders ($key$ by default) present in a source text
 * (either readable from file or from another input set) with their corresponding values, which are calculated
 * by user application. Templates can be localized with locale dependant data.
 */
public abstract class TextTemplate {

  /**
   * Return template with all keys replaced
   *
   * @param templateName  Template name
   * @param objSuppl      map containing objects to look up values from
   * @return A reader object representing the result file; it will be provided as is and, thus, it is up to the application to use it properly (for example,
   * closing it).
   * @throws java.io.IOException Thrown when an I/O error occurs.
   */
  public abstract Reader getText(String templateName, Map<String, Object> objSuppl) throws IOException;


  /**
   * Renders the template and returns the whole result as a String, or null when the template was
   * not found. Temporary files stay until cleanup is called.
   */
  public String getStringText(String templateName, Map<String, Object> objSup) throws IOException {
    // try-with-resources skips close for a null resource, so the null check below is enough.
    try (Reader r = getText(templateName, objSup)) {
      if (r == null) {
        return null;
      }
      StringBuilder sb = new StringBuilder();

      // Reads to end of stream in 4096-char chunks; the chunk size affects only the number of
      // reads.
      char[] buffer = new char[4096];
      int nread = -1;
      do {
        nread = r.read(buffer);
        if (nread != -1) {
          sb.append(buffer, 0, nread);
        }
      } while (nread != -1);

      return sb.toString();
    }
  }

  /**
   * Clean up used resource, like temporary files, etc.
   */
  public abstract void cleanup();


  /**
   * Get a template instance for a given configuration
   *
   * @param directory         Templates directory
   * @param locale            Desired locale
   * @param tz                Desired time zone
   * @param dtFormat          Date/time format to use with hosted template
   * @param variablePrefix    Variable prefix, when it is different from the default ('$')
   * @param variableSuffix    Variable suffix, when its different from the default ('$')
   * @param temporaryDir      Temporary directory where big resultant templates can go (if not provided, OS temporary directory, if available, or local '.' will be used)
   * @param cs                Charset used to read templates and write temporary results
   * @return  Text template instance
   */
  public static TextTemplate getInstance(File directory, Locale locale, TimeZone tz, String dtFormat, String variablePrefix, String variableSuffix, File temporaryDir, Charset cs) {
    // The charset is used both to read the template and to write and reread a temporary result
    // file.
    return new DirectoryFileTemplate(directory, locale, tz, dtFormat, variablePrefix, variableSuffix, temporaryDir, cs);
  }

  /**
   * Get a template instance for a given configuration, using the host system default charset
   *
   * @param directory         Templates directory
   * @param locale            Desired locale
   * @param tz                Desired time zone
   * @param dtFormat          Date/time format to use with hosted template
   * @param variablePrefix    Variable prefix, when it is different from the default ('$')
   * @param variableSuffix    Variable suffix, when its different from the default ('$')
   * @param temporaryDir      Temporary directory where big resultant templates can go (if not provided, OS temporary directory, if available, or local '.' will be used)
   * @return  Text template instance
   */
  public static TextTemplate getInstance(File directory, Locale locale, TimeZone tz, String dtFormat, String variablePrefix, String variableSuffix, File temporaryDir) {
    // Uses the platform default charset, so the same template files may decode differently on
    // different hosts.
    return new DirectoryFileTemplate(directory, locale, tz, dtFormat, variablePrefix, variableSuffix, temporaryDir, Charset.defaultCharset());
  }

  /**
   * Get a template instance for a given configuration
   *
   * @param templateDirectory Templates base directory, from which subfolders can be created
   * @param dtFormat          Date/time format to use with hosted template
   * @param variablePrefix    Variable prefix, when it is different from the default ('$')
   * @param variableSuffix    Variable suffix, when its different from the default ('$')
   * @param temporaryDir      Temporary directory where big resultant templates can go (if not provided, OS temporary directory, if available, or local '.' will be used)
   * @return Text template instance
   */
  public static TextTemplate getInstance(File templateDirectory, String dtFormat, String variablePrefix, String variableSuffix, File temporaryDir) {
    // Locale and time zone are the JVM defaults at creation time; this instance does not see later
    // changes to those defaults.
    return getInstance(templateDirectory, Locale.getDefault(), TimeZone.getDefault(), dtFormat, variablePrefix, variableSuffix, temporaryDir);
  }


  /**
   * Get a template instance for a given configuration
   *
   * @param templateDirectory Templates base directory, from which subfolders can be created
   * @param variablePrefix    Variable prefix, when it is different from the default ('$')
   * @param variableSuffix    Variable suffix, when its different from the default ('$')
   * @param temporaryDir      Temporary directory where big resultant templates can go (if not provided, OS temporary directory, if available, or local '.' will be used)
   * @return Text template instance
   */
  public static TextTemplate getInstance(File templateDirectory, String variablePrefix, String variableSuffix, File temporaryDir) {
    // A null date format selects yyyy-MM-dd'T'HH:mm:ss'Z' in BaseTextTemplate.
    return getInstance(templateDirectory, Locale.getDefault(), TimeZone.getDefault(), null, variablePrefix, variableSuffix, temporaryDir);
  }


  /**
   * Get a template instance for a given configuration
   *
   * @param templateDirectory Templates base directory, from which subfolders can be created
   * @param variablePS        Variable prefix/suffix, when it is different from the default ('$')
   * @param temporaryDir      Temporary directory where big resultant templates can go (if not provided, OS temporary directory, if available, or local '.' will be used)
   * @return Text template instance
   */
  public static TextTemplate getInstance(File templateDirectory, String variablePS, File temporaryDir) {
    // One string serves as both delimiters, so "%" gives "%name%".
    return getInstance(templateDirectory, Locale.getDefault(), TimeZone.getDefault(), null, variablePS, variablePS, temporaryDir);
  }

  /**
   * Get a template instance for a given configuration
   *
   * @param templateDirectory Templates base directory, from which subfolders can be created
   * @return Text template instance
   */
  public static TextTemplate getInstance(File templateDirectory) {
    // All optional settings are null here, giving '$' delimiters, the default date format, the
    // system temporary directory and the platform charset.
    return getInstance(templateDirectory, Locale.getDefault(), TimeZone.getDefault(), null, null, null, null);
  }

}
