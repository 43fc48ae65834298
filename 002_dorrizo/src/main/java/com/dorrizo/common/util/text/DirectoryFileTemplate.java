package com.dorrizo.common.util.text;

import com.dorrizo.common.util.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides access to text templates by means of a directory that keeps templates files (prepared with
 * '$key$' placeholders). The directory can contain sub-directories that could provide localization support
 * (e.g., /var/exit/templates/en/templateName.tpl)
 */
public class DirectoryFileTemplate extends BaseTextTemplate {

  private static final Log LOG = LogFactory.getLog(DirectoryFileTemplate.class);

  // base directory where templates are located
  private File base;

  // default variable delimiters
  private static final String DEFAULT_KEY_PREFIX = "$";
  private static final String DEFAULT_KEY_SUFFIX = "$";

  private String variablePrefix;
  private String variableSuffix;

  // the original template file being retrieved
  private File templateFile;

  // templates of 2K or more will be written to a temporary file
  private static final long MAX_IN_MEMORY_SIZE = 2048;

  // size of chunk when writing the resultant temporary file
  private static final int CHUNK_SIZE = 2048;

  /**
   * This is per-call state. getTemplate sets templateFile, and createInternalWriter resets writer
   * and temporaryFile, so one instance serves one render at a time and cleanup should follow each
   * render.
   */
  private File temporaryDir;
  private Writer writer;
  private Reader reader;

  private File temporaryFile;

  private Charset charset;

  public DirectoryFileTemplate(File directory, Locale locale, TimeZone tz, String dtFormat, String variablePrefix, String variableSuffix, File temporaryDir, Charset charset) {
    super(locale, tz, dtFormat);

    base = directory;
    this.variablePrefix = variablePrefix;
    this.variableSuffix = variableSuffix;
    this.temporaryDir = temporaryDir;
    this.charset = charset;
  }

  /**
   * Get template reader
   *
   * @param templateName
   * @return
   */
  @Override
  protected Reader getTemplate(String templateName) throws IOException {

    // extends the template file name with default template extension if not provided
    final String templateFileName = templateName.endsWith(".tpl") ? templateName : templateName + ".tpl";

    // checks if we have a localized version of the template, checking the full locale (lang and country)
    String localeDirName = getLocale().getLanguage() + "_" + getLocale().getCountry();
    // Lookup order for Locale("pt","BR") and "mail" is base/pt_BR/mail.tpl, then base/pt/mail.tpl,
    // then base/mail.tpl. With no country, the first directory name ends in '_'.
    File tmplDir = new File(base, localeDirName);
    if (tmplDir.exists() && tmplDir.isDirectory()) {
      // we have our template directory -- now to search for the corresponding template file
      templateFile = new File(tmplDir, templateFileName);
      if (templateFile.exists() && templateFile.isFile()) {
        // we have our template file; we will process it as required
        return new BufferedReader(new InputStreamReader(new FileInputStream(templateFile), charset));
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug(String.format("Cannot find file >>%s<<, falling back to language based directory", templateFile.getAbsolutePath()));
        }
      }
    }

    // if we land here, we have to use directory corresponding only to language for the locale being set
    localeDirName = getLocale().getLanguage();
    tmplDir = new File(base, localeDirName);
    if (tmplDir.exists() && tmplDir.isDirectory()) {
      // we have our template directory -- now to search for the corresponding template file
      templateFile = new File(tmplDir, templateFileName);
      if (templateFile.exists() && templateFile.isFile()) {
        // we have our template file; we will process it as required
        return new BufferedReader(new InputStreamReader(new FileInputStream(templateFile), charset));
      } else {
        LOG.warn(String.format("Cannot find locale directory >>%s/%s[_%s]<<, will exit to upper level", base.getAbsolutePath(), getLocale().getLanguage(), getLocale().getCountry()));
      }
    }

    templateFile = new File(base, templateFileName);
    if (!templateFile.exists() || !templateFile.isFile()) {
      LOG.error(String.format("File >>%s<< is not a template file. Please provide the template in the corresponding language directory.", templateFile.getAbsolutePath()));
      return null;
    }

    // the template file is located directly in the base directory
    return new BufferedReader(new InputStreamReader(new FileInputStream(templateFile), charset));
  }

  @Override
  protected Reader createResultReader(String templateName) throws IOException {
      if (temporaryFile == null) {
        // The cast holds because createInternalWriter picks CharArrayWriter exactly when no
        // temporary file was created.
        return new CharArrayReader(((CharArrayWriter) writer).toCharArray());
      }
      else {
        return new BufferedReader(new InputStreamReader(new FileInputStream(temporaryFile), charset));
      }
  }

  @Override
  protected Writer createInternalWriter(String templateName) throws IOException {
    reader = null;
    writer = null;

    temporaryFile = null;

    // The choice depends on the template size in bytes, not the output size: a 2000-byte template
    // stays in memory however much substitution expands it.
    if (templateFile.length() < MAX_IN_MEMORY_SIZE) {
      writer = new CharArrayWriter();
    }
    else {
      // create temporary file in temporary directory
      temporaryFile = File.createTempFile("tpl", "tmp", getTemporaryDir());
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temporaryFile), charset), CHUNK_SIZE);
    }

    return writer;
    }

  @Override
  public void cleanup() {
    FileUtils.close(reader);
    FileUtils.close(writer);

    // Only the file from the latest render is tracked, because createInternalWriter clears this
    // field. The result reader reads from this file, so finish reading before cleanup.
    if (temporaryFile != null) {
      FileUtils.delete(temporaryFile);
    }
  }

  /**
   * Return key prefix ('$' if not set)
   *
   * @return Key prefix
   */
  @Override
  protected String getKeyPrefix() {
    // Null selects '$'; together with the suffix default this gives the "$name$" form.
    return (variablePrefix != null ? variablePrefix : DEFAULT_KEY_PREFIX);
  }

  /**
   * Return key suffix ('$' if not set)
   *
   * @return Key suffix
   */
  @Override
  protected String getKeySuffix() {
    return (variableSuffix != null ? variableSuffix : DEFAULT_KEY_SUFFIX);
  }

  public File getTemporaryDir() {
    if (temporaryDir == null) {
      // Falls back to the working directory when java.io.tmpdir is unset.
      return new File((System.getProperty("java.io.tmpdir") != null) ? System.getProperty("java.io.tmpdir") : ".");
    }

    return temporaryDir;
  }

}
