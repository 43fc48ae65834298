/*
 * Supplies the Jira workflow editor with template parameters for SIL post functions, validators
 * and conditions, and turns the submitted form back into descriptor arguments.
 * getVelocityParamsForInput fills the map with editor and help resource URLs, default name and
 * code, and code-completion data. The edit variant starts from those defaults, while the view
 * variant fills its own. Both read the stored arguments, open the program file and verify it,
 * reporting check failures through the error flag instead of throwing. getDescriptorParams either
 * reuses a chosen file or writes the submitted code to a path built by getFileNameFromSilName.
 */
package com.dorrizo.jira.plugins.jjupin.sil;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.dorrizo.common.util.FileUtils;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.kconfig.SILGeneralConfiguration;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.grammar.ParseException;
import com.dorrizo.sil.lang.grammar.TokenMgrError;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowSilFunctionFactory
      extends AbstractWorkflowPluginFactory
      implements WorkflowPluginFunctionFactory,
                 WorkflowPluginValidatorFactory,
                 WorkflowPluginConditionFactory {

   private final static Log LOG = LogFactory
         .getLog(WorkflowSilFunctionFactory.class);

   /**
    * These keys are shared between the form, the Velocity map and the descriptor arguments;
    * silname and silfilename are also the argument keys read by SilPostFunction and SilValidator.
    */
   final static String PARAM_EDITOR_PATH = "editorpath";
   final static String PARAM_FILE_MANAGER = "filemanager";
   final static String PARAM_NAME = "silname";
   final static String PARAM_FILENAME = "silfilename";
   final static String PARAM_CODE = "silcode";
   final static String PARAM_CODE_START = "silcodestart";
   final static String PARAM_ERROR = "silerror";
   final static String PARAM_HASERROR = "silhaserror";
   final static String PARAM_ROUTINES = "routines";
   final static String PARAM_VARIABLES = "variables";
   final static String PARAM_HELPLINK = "helplink";
   final static String PARAM_PATH = "silpath";
   final static String PARAM_FILE = "silfile";
   final static String PARAM_UPDATE = "updopt";
   final static String PARAM_VIEW = "wfview";
   /**
    * This is the upper bound on leading comment lines shown as the program summary in view mode.
    */
   final static int MAX_COMMENT_LINES = 3;

   /**
    * Builds absolute URLs to the static resources of the editor and help modules.
    */
   private WebResourceUrlProvider urlProvider;
   /**
    * Handed to the templates under the key renderTool.
    */
   private TemplateRenderer renderer;

   public WorkflowSilFunctionFactory(WebResourceUrlProvider urlProvider,
                                     TemplateRenderer renderer) {
      this.urlProvider = urlProvider;
      this.renderer = renderer;
   }

   @Override
   public Map<String, ?> getDescriptorParams(Map<String, Object> params) {
      Map<String, String> ret = new HashMap<String, String>();
      // Edit options: reuse an existing file or edit/create the code
      String editReuse = StringUtils.trim(
               normalizeParameter(params, PARAM_UPDATE), false);
      // Only "reuse" and "edit" produce arguments; any other updopt value returns an empty map.
      if ("reuse".equals(editReuse)) {
         // Reuse ...
         // silname is derived from the chosen file name.
         String fileName = normalizeParameter(params, PARAM_FILE);
         // For example, a chosen file "/sil/close_issue.sil" yields silname "close_issue"; the
         // file itself is neither read nor checked here.
         String silName = FilenameUtils.removeExtension(new File(fileName)
               .getName());
         ret.put(PARAM_NAME, silName);
         ret.put(PARAM_FILENAME, fileName);
      } else if ("edit".equals(editReuse)) {
         try {
            // Create/edit ...
            String silName = normalizeParameter(params, PARAM_NAME);
            // A blank name falls back to the default name, which getFileNameFromSilName then maps
            // to the default file name.
            if (StringUtils.trim(silName) == null)
               silName = SilConfiguration.getDefaultName();
            ret.put(PARAM_NAME, silName);
            // If editing existent ...
            String fileName = normalizeParameter(params, PARAM_FILENAME);
            String filePath = normalizeParameter(params, PARAM_PATH);
            fileName = getFileNameFromSilName(silName, fileName, filePath);
            if (LOG.isDebugEnabled())
               LOG.debug(String.format("Writing file >>%s<<", fileName));
            // The code is written before the path is stored, so a failed write surfaces as
            // SilRunnerException and no arguments are returned.
            writeSILProgram(fileName, normalizeParameter(params, PARAM_CODE));
            ret.put(PARAM_FILENAME, fileName);
         } catch (IOException ex) {
            String msg = "Failed.";
            LOG.error(msg, ex);
            throw new SilRunnerException(msg, ex);
         }
      }
      return ret;
   }

   @Override
   // The argument will be either FunctionDescriptor, ConditionDescriptor or ValidatorDescriptor
   protected void getVelocityParamsForEdit(Map<String, Object> map,
                                           AbstractDescriptor descriptor) {
      try {
         // Input defaults are filled first; the stored arguments then override name, file name and
         // view mode.
         getVelocityParamsForInput(map);
         Map args = getArguments(descriptor);
         //
         // Same as for input + system code
         String name = StringUtils.trim((String) args.get(PARAM_NAME));
         String fileName = StringUtils.trim((String) args.get(PARAM_FILENAME));
         map.put(PARAM_NAME, name != null ? name : SilConfiguration
               .getDefaultName());
         map.put(PARAM_FILENAME, fileName != null ? fileName : "");
         map.put(PARAM_VIEW, "edit"); // Edit/input mode
         // read-in code now ...
         File testFile = new File(fileName);
         // A missing file is reported to the template instead of being thrown, so the edit form
         // still opens.
         if (testFile.exists()) {
            String code = readSILProgram(fileName);
            map.put(PARAM_CODE, code != null ? code
                  : "//empty SIL program ?!?\n");
            // Verify at edit.
            // Side effects are ignored (false).
            UnifiedSilRunner runner = new UnifiedSilRunner(
                  SilConfigurationProvider.getSilHomeDirectory(), false);
            // Verification is only used for the exceptions it raises; compile errors land in the
            // catch blocks below and are shown through silerror.
            runner.verify(name, new File(fileName));
         } else {
            LOG.error("Check failed. File not found for edit!");
            map.put(PARAM_ERROR, " File not found for edit!");
            map.put(PARAM_HASERROR, Boolean.TRUE);
         }
      } catch (IOException ex) {
         String msg = "Failed.";
         LOG.error(msg, ex);
         throw new SilRunnerException(msg, ex);
      } catch (SILException ex) {
         LOG.error("Check failed.", ex);
         // Quotes become HTML entities and line breaks become spaces before the message goes into
         // the map.
         map.put(PARAM_ERROR, escapeError(ex.getMessage()));
         map.put(PARAM_HASERROR, Boolean.TRUE);
      } catch (TokenMgrError ex) {
         LOG.error("Check failed.", ex);
         map.put(PARAM_ERROR, escapeError(ex.getMessage()));
         map.put(PARAM_HASERROR, Boolean.TRUE);
      } catch (ParseException ex) {
         LOG.error("Check failed.", ex);
         map.put(PARAM_ERROR, escapeError(ex.getMessage()));
         map.put(PARAM_HASERROR, Boolean.TRUE);
      } catch (Throwable t) {
         LOG.error("Check failed (other exception occured).", t);
         map.put(PARAM_HASERROR, Boolean.TRUE);
      }
   }

   @Override
   protected void getVelocityParamsForInput(Map<String, Object> map) {
      // The manager is both put into the map and used below to require the help resource.
      WebResourceManager wrm = JiraManagers.getWebResourceManager();
      ///
      /// Mandatory injects ...
      // 1st place map some properties: here the path to editor(s)
      String url = urlProvider.getStaticPluginResourceUrl(
            "com.dorrizo.jira.plugins.jjupin:keditor", "codemirror/",
            UrlMode.ABSOLUTE);
      map.put(PARAM_EDITOR_PATH, url);
      url = urlProvider.getStaticPluginResourceUrl(
            "com.dorrizo.jira.plugins.jjupin:keditor", "admresources/",
            UrlMode.ABSOLUTE);
      map.put("webResourceManager", wrm);
      map.put(PARAM_FILE_MANAGER, url);
      ///
      /// Set defaults ...
      // Generic defaults
      map.put(PARAM_NAME, SilConfiguration.getDefaultName());
      // The default code is the default comments behind a single "//".
      map.put(PARAM_CODE, "//" + SilConfiguration.getDefaultComments());
      // Dynamic defaults
      map.put(PARAM_HASERROR, Boolean.FALSE);
      map.put("renderTool", renderer);
      /*
       * routines - possible code-completion
       */
      map.put(PARAM_ROUTINES, IssueUtils.getRoutinesDefinitions());
      /*
       * variables - possible code-completion and namespaces
       */
      map.put(PARAM_VARIABLES, IssueUtils.getStandardVariables());

      map.put(PARAM_VIEW, "input");

      //
      // Help link. As html...
      //
      wrm.requireResource("com.dorrizo.jira.plugins.jjupin:khelp");
      url = urlProvider.getStaticPluginResourceUrl(
            "com.dorrizo.jira.plugins.jjupin:khelp", "help.html",
            UrlMode.ABSOLUTE);
      map.put(PARAM_HELPLINK, url);
   }

   @Override
   // The argument will be either FunctionDescriptor, ConditionDescriptor or ValidatorDescriptor
   protected void getVelocityParamsForView(Map<String, Object> map,
                                           AbstractDescriptor descriptor) {
      try {
         // The flag is set here because view mode does not call getVelocityParamsForInput, which
         // would otherwise set it.
         map.put(PARAM_HASERROR, Boolean.FALSE);
         Map args = getArguments(descriptor);
         // Same as for input + a few more parms additionally required...
         String name = StringUtils.trim((String) args.get(PARAM_NAME));
         String fileName = StringUtils.trim((String) args.get(PARAM_FILENAME));
         map.put(PARAM_NAME, name != null ? name : SilConfiguration
               .getDefaultName());
         map.put(PARAM_FILENAME, fileName != null ? fileName : SilConfiguration
               .getDefaultFileName());
         map.put(PARAM_VIEW, "view"); // View mode
         // read summary comments of the code now ...
         File testFile = new File(fileName);
         if (testFile.exists()) {
            String codeComments = readSILProgramFirstComments(fileName);
            // When the file's leading lines are not comments, or are blank, the default comments
            // are shown instead.
            map
                  .put(
                        PARAM_CODE_START,
                        StringUtils.trim(codeComments) != null ? codeComments
                              : SilConfiguration.getDefaultComments());
            // Check ...
            // Side effects are ignored (false).
            UnifiedSilRunner runner = new UnifiedSilRunner(
                  SilConfigurationProvider.getSilHomeDirectory(), false);
            runner.verify(name, new File(fileName));
         } else {
            LOG.error("Check failed. File not found!");
            map.put(PARAM_ERROR, "File not found!");
            map.put(PARAM_HASERROR, Boolean.TRUE);
         }
      } catch (IOException ex) {
         String msg = "Failed.";
         LOG.error(msg, ex);
         throw new SilRunnerException(msg, ex);
      } catch (SILException ex) {
         LOG.error("Check failed.", ex);
         map.put(PARAM_HASERROR, Boolean.TRUE);
      } catch (ParseException ex) {
         LOG.error("Check failed.", ex);
         map.put(PARAM_HASERROR, Boolean.TRUE);
      } catch (TokenMgrError ex) {
         LOG.error("Check failed.", ex);
         map.put(PARAM_HASERROR, Boolean.TRUE);
      } catch (Throwable t) {
         LOG.error("Check failed (other exception occured).", t);
         map.put(PARAM_HASERROR, Boolean.TRUE);
      }
   }

   /**
    * Extracts the first value of a request parameter.
    *
    * @param params any parameters
    * @param paramName the name of the parameter in the map of parameters
    * @return the first value of the parameter, or an empty string if there is none.
    */
   private String normalizeParameter(Map<String, Object> params,
                                     String paramName) {
      // ASSERT value is of type String[]
      Object[] array = (Object[]) params.get(paramName);
      // Form parameters arrive as arrays and only the first element counts, converted with
      // toString, so {"edit", "x"} gives "edit". A missing entry, an empty array or a null first
      // element all give the empty string.
      if (array != null && array.length > 0) {
         Object value = array[0] != null ? array[0].toString() : null;
         if (value != null) {
            if (value instanceof String) {
               return (String) value;
            } else if (value instanceof String[]) {
               if (((String[]) value).length > 0) {
                  return ((String[]) value)[0];
               }
            }
         }
      }
      ///
      /// Final return - the default ...
      return "";
   }

   /**
    * Returns the arguments of a workflow function, condition or validator descriptor.
    *
    * @param arg the object, either a workflow function (function descriptor), workflow validator (see validator descriptor) or a workflow condition (see condition descriptor).
    * @return a map with parameters based on @param given.
    */
   private Map getArguments(AbstractDescriptor arg) {
      // Functions and conditions are tested first; any other descriptor is cast to
      // ValidatorDescriptor.
      return arg instanceof FunctionDescriptor ? ((FunctionDescriptor) arg)
            .getArgs() : arg instanceof ConditionDescriptor ? ((ConditionDescriptor) arg)
            .getArgs() : ((ValidatorDescriptor) arg).getArgs();
   }

   /**
    * Reads the whole file in the configured charset and ends each line with a line feed. CRLF
    * files therefore come back with LF endings, always with a final newline. A null name gives an
    * empty string.
    */
   private String readSILProgram(String fileName) throws IOException {
      if (fileName == null) {
         return "";
      }
      StringBuilder ret = new StringBuilder();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
            new FileInputStream(fileName), SILGeneralConfiguration
            .getCharset()))) {
         String s;
         while ((s = r.readLine()) != null) {
            ret.append(s);
            ret.append("\n");
         }
         return ret.toString();
      }
   }

   /**
    * Overwrites the target file with the given code in the SIL charset; a null name or null code
    * writes nothing. The writer is closed before the reader inside finally, so a failed copy still
    * closes both.
    */
   private void writeSILProgram(String fileName, String s) throws IOException {
      if (fileName == null || s == null) {
         return;
      }
      Reader in = new StringReader(s);
      Writer out = new OutputStreamWriter(new FileOutputStream(new File(
            fileName)), SilConfigurationProvider.getCharset());
      try {
         FileUtils.copy(in, out);
      } finally {
         FileUtils.close(out);
         FileUtils.close(in);
      }
   }

   /**
    * Builds the absolute program path. The name is reduced to letters, digits and underscores and
    * gets a .sil extension. The directory is the form path if one is given, else the existing
    * file's directory, else the SIL home directory. For example, name "close-issue 2" with path
    * "/home/sil/wf" gives "/home/sil/wf/closeissue2.sil", which must then lie under the SIL home.
    */
   private String getFileNameFromSilName(String silName, String fileName,
                                         String filePath) throws IOException {
      // The default display name is swapped for the default file name before the characters are
      // filtered.
      if (silName == null || silName.equals(SilConfiguration.getDefaultName())) {
         silName = SilConfiguration.getDefaultFileName();
      }
      File baseSILDir = SilConfigurationProvider.getSilHomeDirectory();
      String silPath = null;
      if (filePath != null || StringUtils.trim(filePath) != null) {
         // Prefer SIL path as given by UI
         silPath = StringUtils.trim(filePath);
      }
      if (silPath == null && StringUtils.trim(fileName) != null) {
         // No path given: keep the directory of the existing file
         File origFile = new File(fileName);
         File basedir = origFile.getParentFile();
         String silProgramFN = basedir.getAbsolutePath() + File.separator
               + extractValidCharsFromFileName(silName) + ".sil";
         // The stored file name can point to any directory, so the rebuilt location is checked
         // against the SIL home before use.
         checkInsideSilHome(baseSILDir, new File(silProgramFN));
         File f = FileUtils.getNewFile(silProgramFN);
         return f.getAbsolutePath();
      } else if (silPath != null) {
         // Reuse the path proposed at form entry for a new location
         String silProgramFN = silPath + File.separator
               + extractValidCharsFromFileName(silName) + ".sil";
         checkInsideSilHome(baseSILDir, new File(silProgramFN));
         File f = FileUtils.getNewFile(silProgramFN);
         return f.getAbsolutePath();
      } else {
         String silProgramFN = baseSILDir.getAbsolutePath() + File.separator
               + extractValidCharsFromFileName(silName) + ".sil";
         File f = FileUtils.getNewFile(silProgramFN);
         return f.getAbsolutePath();
      }
   }

   /**
    * Compares canonical paths, so ".." segments are resolved before the test. The
    * separator-terminated prefix stops a sibling such as "/opt/sil2/a.sil" from passing for base
    * "/opt/sil"; the base itself is accepted.
    */
   private void checkInsideSilHome(File baseSILDir, File f) throws IOException {
      String base = baseSILDir.getCanonicalPath();
      String path = f.getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      if (!path.equals(base) && !path.startsWith(prefix)) {
         throw new IOException("SIL program location is outside the SIL home directory");
      }
   }

   // Keeps only letters, digits and underscores
   private String extractValidCharsFromFileName(String silName) {
      // Separators, dots, hyphens and spaces are dropped, so "../x.y" becomes "xy"; a name with no
      // kept characters, such as "--", becomes "sil".
      StringBuilder ret = new StringBuilder();
      for (char c : silName.toCharArray()) {
         if (c == '_' || Character.isDigit(c) || Character.isLetter(c)) {
            ret.append(c);
         }
      }
      // Fail safe
      if (ret.length() == 0) {
         ret.append("sil");
      }
      return ret.toString();
   }

   private String readSILProgramFirstComments(String fileName)
         throws IOException {
      if (fileName == null) {
         return "";
      }
      StringBuilder ret = new StringBuilder();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
            new FileInputStream(fileName), SilConfigurationProvider.getCharset()))) {
         String s;
         int count = 0;
         // Reading stops at the first line not starting with "//" or after MAX_COMMENT_LINES
         // lines. For lines "// a", "// b", "x = 1;" the result is the two comment lines, each
         // followed by a newline. A line with spaces before "//" ends the summary.
         while ((s = r.readLine()) != null && count < MAX_COMMENT_LINES && s.startsWith("//")) {
            ret.append(s);
            ret.append("\n");
            count++;
         }
         return ret.toString();
      }
   }

   private String escapeError(String errorMsg) {
      // A null or blank message gives an empty string. Otherwise quotes become &quot; and &#39;,
      // and CR and LF become spaces. A message with b in double quotes and a line break before c
      // turns into "a &quot;b&quot; c".
      if (StringUtils.trim(errorMsg) == null) {
         return "";
      }
      String ret = errorMsg.replace("\"", "&quot;");
      ret = ret.replace("'", "&#39;");
      // Keep the message on a single line.
      ret = ret.replace("\r", " ");
      ret = ret.replace("\n", " ");
      return ret;
   }
}
