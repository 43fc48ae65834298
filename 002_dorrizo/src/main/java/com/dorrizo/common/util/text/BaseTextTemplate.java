package com.dorrizo.common.util.text;

import com.dorrizo.common.util.DateUtils;
import com.dorrizo.common.util.FileUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base template implementation (for general purposes).
 */
public abstract class BaseTextTemplate extends TextTemplate {

  private static final Log LOG = LogFactory.getLog(BaseTextTemplate.class);

  private Locale locale;
  private TimeZone tz;
  private String dtFormat;

  public BaseTextTemplate(Locale locale, TimeZone tz, String dtFormat) {
    this.locale = locale;
    this.tz = tz;
    this.dtFormat = dtFormat;
  }

  @Override
  public Reader getText(String templateName, Map<String, Object> mappedObjects) throws IOException {
    Reader r = getTemplate(templateName);
    if (r == null) {
      LOG.error(String.format("Invalid template reader. Most probably template >>%s<< was not found.", templateName));
      return null;
    }

    // Input is processed in 4096-char chunks. A variable cut at the end of a chunk is carried over
    // in remainder and scanned again with the next chunk.
    char[] buffer = new char[4096];
    int ncount = -1;

    Writer w = null;
    try {
      w = createInternalWriter(templateName);
    } finally {
      if (w == null) {
        FileUtils.close(r);
      }
    }

    try {
      String remainder = null;
      int suffixLen = getKeySuffix().length();
      int prefixLen = getKeyPrefix().length();

      do {
        ncount = r.read(buffer);

        // if file empty or EOF reached
        if (ncount == -1) {
          // In a do-while, continue jumps to the condition, so -1 ends the loop here.
          continue;
        }

        StringBuilder sb = new StringBuilder(ncount);

        if (remainder != null) {
          sb.append(remainder);
          remainder = null;
        }
        sb.append(buffer, 0, ncount);

        if (sb.length() == 0) {
          LOG.error(String.format("Template %s is empty ?", templateName));
          return null;
        }

        int status = 0;
        StringBuilder var = null;

        StringBuilder translated = new StringBuilder();

        // scan the chunk, switching between plain text and variable name collection

        for (int i = 0; i < sb.length(); ++i) {
          switch (status) {
            case 0:  // outside key prefix
              // The bounds check keeps substring inside the chunk when fewer than prefixLen chars
              // are left.
              if ((i <= sb.length() - prefixLen) && (sb.substring(i, i + prefixLen).equals(getKeyPrefix()))) {
                status = 1;
                // Skip the rest of the prefix; the loop increment then moves past its last char.
                i += prefixLen - 1;
                var = new StringBuilder();
                continue;
              }

              // The chunk ends with the start of the prefix: keep it for the next chunk.
              if ((i > sb.length() - prefixLen) && getKeyPrefix().startsWith(sb.substring(i))) {
                remainder = sb.substring(i);
                i = sb.length();
                break;
              }

              translated.append(sb.charAt(i));
              break;

            case 1: // inside prefix
              if ((i <= sb.length() - suffixLen) && (sb.substring(i, i + suffixLen).equals(getKeySuffix()))) {
                status = 0;
                // With '$', "Hi $user.name$!" replaces "user.name" with its value; "$$" looks up
                // the empty name.
                translated.append(replaceVariable(var, mappedObjects));
                var = null;
                i += suffixLen - 1;
                continue;
              }

              var.append(sb.charAt(i));
              break;
          }
        }

        // in case we have an unfinished variable name: let's keep it as is, so that we store the remainder.
        if (var != null) {
          // The prefix is put back so the next chunk sees the whole opening delimiter again.
          remainder = var.insert(0, getKeyPrefix()).toString();
          var = null;
        }

        if (LOG.isDebugEnabled()) {
          LOG.debug(String.format("Wrote >>%s<< on output", translated.toString()));
        }

        w.write(translated.toString());

      } while (ncount != -1);

      // A variable still unclosed at end of input is written verbatim, prefix included.
      if (remainder != null) {
        w.write(remainder);
      }

      // The finally block runs before the caller gets this reader, so the writer is already
      // flushed and closed when reading starts.
      return createResultReader(templateName);

    } finally {
      FileUtils.close(w);
      FileUtils.close(r);
    }
  }

  /**
   * Replace variable with its value
   * @param sb             String builder object that has been built up, not including variable prefix/suffix
   * @param mappedObjects  map of objects which may have user-specific values
   * @return The string used to replace key prefix/key suffix values.
   */
  private String replaceVariable(StringBuilder sb, Map<String, Object> mappedObjects) {

    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format("Variable being analyzed >>%s<<", sb.toString()));
    }

    // Split at the first dot: "user.address.city" gives map key "user" and bean path
    // "address.city". With no dot, the path repeats the name.
    int ndxSeparator = sb.indexOf(".");

    String var = sb.toString();
    String fullKey = var;

    if (ndxSeparator != -1) {
      // it's a complex variable
      var = sb.substring(0, ndxSeparator);
      fullKey = sb.substring(ndxSeparator + 1);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format("Evaluating variable >>%s<<, full key >>%s<<", var, fullKey));
    }

    // A name missing from the map renders as empty text.
    String ret = calculateValueRepresentation(fullKey, mappedObjects.get(var));

    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format("Variable >>%s<<, key >>%s<<, evaluated to >>%s<<", var, fullKey, ret));
    }

    return ret;
  }


  protected String calculateValueRepresentation(String k, Object obj){
    if (obj == null) {
      return "";
    }

    Object o = obj;
    // These types are rendered directly and the path is ignored; any other object goes through a
    // bean property lookup.
    if (!(obj instanceof String) && !(obj instanceof Number) && !(obj instanceof Date) && !(obj instanceof Calendar)) {
      try {
        // BeanUtils returns the property as a String, so the number and date formatting below
        // applies only to values put directly in the map.
        o = BeanUtils.getProperty(o, k);
      } catch (Exception ex) {
        LOG.debug(String.format("Could not extract property from object (key = %s), falling back to its toString() representation", k));
        // Any lookup failure renders the whole object, not the property.
        return obj.toString();
      }
    }

    // could be the result of an object path with null values
    if (o == null) {
      return "";
    }

    if (o instanceof String) {
      return (String) o;
    } else if (o instanceof Number) {
      // Locale-aware grouping: 1234.5678 in Locale.US gives "1,234.568", with at most three
      // fraction digits.
      return NumberFormat.getInstance(getLocale()).format(o);
    }
    else if (o instanceof Date) {
      return DateUtils.formatDate((Date) o, getTimeZone(), getDateFormat());
    }
    else if (o instanceof Calendar) {
      // Calendars use the JVM default pattern and zone, not the configured time zone or date
      // format.
      return DateFormat.getInstance().format(((Calendar) o).getTime());
    }

    // default
    return o.toString();
  }


  /**
   * Get template reader
   * @param templateName
   * @return
   */
  protected abstract Reader getTemplate(String templateName) throws IOException;

  /**
   * Get result reader object
   * @param templateName
   * @return
   * @throws IOException
   */
  protected abstract Reader createResultReader(String templateName) throws IOException;


  /**
   * Create internal writer object
   * @param templateName
   * @return
   * @throws IOException
   */
  protected abstract Writer createInternalWriter(String templateName) throws IOException;

  /**
   * Return key prefix, if any
   *
   * @return Key prefix
   */
  protected abstract String getKeyPrefix();


  /**
   * Return key suffix, if any
   *
   * @return Key suffix
   */
  protected abstract String getKeySuffix();

  /**
   * Return configured time zone
   *
   * @return Configured time zone, or default if not provided
   */
  public TimeZone getTimeZone() {
    if (tz == null) {
      return TimeZone.getDefault();
    }

    return tz;
  }


  /**
   * Return configured date format
   *
   * @return Returned configured format (yyyy-MM-dd'T'HH:mm:ss'Z' if not set)
   */
  public String getDateFormat() {
    if (dtFormat == null) {
      return "yyyy-MM-dd'T'HH:mm:ss'Z'";
    }

    return dtFormat;
  }

  /**
   * Return configured locale
   *
   * @return Configured locale, or default if not provided
   */
  public Locale getLocale() {
    if (locale == null) {
      return Locale.getDefault();
    }

    return locale;
  }

}
