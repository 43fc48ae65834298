package com.dorrizo.sil.lang;

import com.dorrizo.common.sys.TraceFlags;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.executors.CachedInterpreterExecutor;
import com.dorrizo.sil.lang.executors.DirectInterpreterExecutor;
import com.dorrizo.sil.lang.grammar.ErrorInfo;
import com.dorrizo.sil.lang.grammar.ParseException;
import com.dorrizo.sil.lang.grammar.SILParser;
import com.dorrizo.sil.lang.grammar.SilParseException;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class defines the SIL interpreter. It parses the given SIL script and
 * passes it to the interpreter engine.
 * 
 */
public class SILInterpreter {
  private static final Log LOG = LogFactory.getLog(SILInterpreter.class);

  public static final String SIL_USE_JCIE = "sil.JCIE";

  private SILScriptSource source;

  private SILScriptParameters inputParameters;

  private Map<String, String> environment;

  /**
   * Create interpreter on given script source. Uses empty environment.
   * 
   * @param source
   *          interpreter input (source) of script code
   */
  public SILInterpreter(SILScriptSource source) {
    this(source, new HashMap<String, String>());
  }

  /**
   * Create interpreter on given script source, using the specified environment.
   * 
   * @param source
   *          interpreter input (source) of script code
   * @param env
   *          system environment
   */
  public SILInterpreter(SILScriptSource source, Map<String, String> env) {
    // The cast selects the String[] overload. A bare null would be ambiguous with the
    // SILScriptParameters constructor.
    this(source, env, (String[]) null);
  }

  /**
   * Creates an interpreter with a given script source, environment and call
   * parameters.
   * 
   * @param source
   *          script source
   * @param env
   *          environment
   * @param args
   *          call arguments
   */
  public SILInterpreter(SILScriptSource source, Map<String, String> env,
      String[] args) {
    this.source = source;
    this.environment = env;
    // A null array means no input parameters. An empty array still creates ArrayInputParameters,
    // so $argv is forwarded.
    this.inputParameters = args != null ? new ArrayInputParameters(args) : null;
  }

  /**
   * Creates an interpreter with a given script source, environment and call
   * parameters.
   * 
   * @param source
   *          script source
   * @param env
   *          script environment
   * @param args
   *          calling arguments
   */
  public SILInterpreter(SILScriptSource source, Map<String, String> env,
      SILScriptParameters args) {
    this.source = source;
    this.environment = env;
    this.inputParameters = args;
  }

  /**
   * This routine parses and interprets a SIL script. Interpretation is done
   * depending on the configuration:
   * <ol>
   * <li>If the SIL configuration is cache-enabled
   * (cachingEnabled() == true), the CachedInterpreterExecutor
   * will be used</li>
   * <li>In any other case, the DirectInterpreterExecutor will be used</li>
   * </ol>
   * 
   * @return The return values of the script
   * @throws SilParseException
   *           When the script could not be parsed
   */
  public SILValue<?>[] interpret() throws SilParseException {
    SILContext ctx = null;
    // The thread's previous context is saved so the finally block restores whatever an outer
    // caller had set.
    SILContext oldCtx = SILContext.currentContext();

    try {
      // sil.force.warnings switches sil.enable.warnings on before the warning list is reset.
      if (TraceFlags.isSet("sil.force.warnings")) {
        TraceFlags.setValue("sil.enable.warnings", 1);
      }
      // This resets this thread's warning list, so the report printed in finally covers only this
      // run.
      SILProgrammingWarnings.clearWarnings();

      // create basic context
      ctx = createContext();
      // The context is made current before the executor is created, so code reached during
      // interpretation can find it through SILContext.currentContext().
      SILContext.setCurrentContext(ctx);

      // get interpreter and interpret
      return getExecutor(ctx).interpret();
    }
    catch (IOException e) {
      String msg = String.format("Could not open SIL script file >>%s<<",
          source.getProgramName() != null ? source.getProgramName()
              : "[memory contained]");

      LOG.error(msg);
      throw new SilParseException(msg);
    }
    catch (SilParseException e) {
      // A SilParseException is rethrown as is rather than being wrapped again.
      throw e;
    }
    catch (com.dorrizo.sil.lang.grammar.ParseException e) {
      throw new SilParseException(e);
    }
    finally {
      // This runs on every exit path: the old context comes back, warnings are reported and the
      // source is closed, even when parsing fails.
      SILContext.setCurrentContext(oldCtx);
      SILProgrammingWarnings.printReport();
      source.close();
    }
  }

  /**
   * Just check the code model constructed from the script context.
   * 
   * @throws SilParseException
   *           In the case of any problem with the script context.
   */
  public void check() throws SilParseException {
    // create basic context
    SILParser parser = null;
    SILContext ctx = createContext();
    SILContext oldCtx = SILContext.currentContext();

    try {
      // parse stream
      parser = new SILParser(source.getReader());
      // The context is made current only after the reader has been opened. An IOException from
      // getReader leaves the thread's context as it was.
      SILContext.setCurrentContext(ctx);
      parser.setContext(ctx);

      // parse and dump if required
      parser.Parse();
      if (TraceFlags.isSet("sil.dump.nodes")) {
        parser.getRootNode().dump(">>>");
      }

      // check model
      parser.getRootNode().check();
      
      // model checking defines errors even for script segments
      throwIfErrors(parser);
    }
    catch (IOException e) {
      String msg = String.format("Could not open SIL script file >>%s<<",
          source.getProgramName() != null ? source.getProgramName()
              : "[memory contained]");

      LOG.error(msg);
      throw new SilParseException(msg);
    }
    catch (SilParseException e) {
      throw e;
    }
    catch (com.dorrizo.sil.lang.grammar.ParseException e) {
      // The final exception is appended after the errors the parser already collected, so they are
      // reported together. A list returned by getErrors is modified in place.
      List<com.dorrizo.sil.lang.grammar.ParseException> le = parser.getErrors() != null ? parser
          .getErrors() : new ArrayList<com.dorrizo.sil.lang.grammar.ParseException>();
      
      le.add(e);
      throw new SilParseException(le);
    } catch (SILInfoException ex) {
      // The SILInfoException is added after the parser's collected errors, so its position sits
      // alongside the parse errors.
      List<com.dorrizo.sil.lang.grammar.ParseException> le = parser.getErrors() != null ? parser
          .getErrors() : new ArrayList<com.dorrizo.sil.lang.grammar.ParseException>();
      
      SilParseException ex1 = new SilParseException(le);
      ex1.addError(ex);
      throw ex1;
      
    }
    finally {
      SILContext.setCurrentContext(oldCtx);
      source.close();
    }
    
    
  }

  /**
   * Creates a new SIL context for this interpreter. This base implementation
   * just creates a new variable and a new routine resolver.
   * 
   * @return New SIL context to be used
   */
  protected SILContext createContext() {
    // The three-argument constructor stores the input parameters first, so setVariableResolver can
    // forward them to the new resolver.
    SILContext context = new SILContext(this, inputParameters, environment);
    context.setVariableResolver(new VariableResolver());
    context.setRoutineResolver(new RoutineResolver());
    return context;
  }

  /**
   * Creates the executor that interprets the script.
   * 
   * @param context
   *          SIL context to be used
   * @return The executor to use
   * @throws SilParseException
   *           Thrown in cases of I/O errors
   */
  protected SILInterpreterExecutor getExecutor(SILContext context)
      throws SilParseException {
    try {
      // The configuration is read on every call, so a change applies from the next interpret.
      if (SilConfigurationProvider.getConfig().cachingEnabled()) {
        return new CachedInterpreterExecutor(source, context);
      }
      else {
        return new DirectInterpreterExecutor(source, context);
      }
    }
    catch (IOException e) {
      String msg = String.format("I/O error while executing script >>%s<<",
          source.getProgramName() != null ? source.getProgramName()
              : "[memory stored script]");
      LOG.error(msg, e);
      throw new SilParseException(msg);
    }
  }

  /**
   * Creates a new interpreter for the given source, sharing the environment
   * of the given context.
   * 
   * @param additionalSource
   *          Scripting source of the new interpreter
   * @param context
   *          the context whose environment is used by the new interpreter.
   * 
   * @param args
   *          Input arguments to use for the new interpreter
   * 
   * @return The new interpreter
   */
  public SILInterpreter getInterpreterCopy(SILScriptSource additionalSource,
      SILContext context, SILScriptParameters args) {

    // The environment map is shared, not copied. Entries written through either interpreter's
    // context are visible to both.
    return new SILInterpreter(additionalSource, context.getEnvironment(), args);
  }

  /**
   * Throws a SilParseException if errors are in parser tree
   * 
   * @param parser
   *          The parser to check
   * @throws SilParseException
   *           Contains errors that have to be checked
   */
  private void throwIfErrors(SILParser parser) throws SilParseException {
    // Subtree errors come first and parser errors are appended after them. A null list is treated
    // as no subtree errors.
    List<ErrorInfo> errors = parser.getRootNode().getErrorsInSubTree();

    if (errors == null) {
      errors = new ArrayList<ErrorInfo>();
    }

    if (parser.getErrors() != null && parser.getErrors().size() > 0) {
      for (com.dorrizo.sil.lang.grammar.ParseException e : parser
          .getErrors()) {
        // The position is taken from the start of the token where the parse error was raised.
        errors.add(new ErrorInfo(e.currentToken.beginLine,
            e.currentToken.beginColumn, e.getMessage()));
        LOG.debug("Error in parse:", e);
      }
    }

    if (!errors.isEmpty()) {
      SilParseException ex = new SilParseException();
      ex.addErrors(errors);
      throw ex;
    }
  }
}
