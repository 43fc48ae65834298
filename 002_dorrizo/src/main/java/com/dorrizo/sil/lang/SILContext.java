package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.type.TypeInst;

import java.util.HashMap;
import java.util.Map;

/**
 * This class defines the interpreter context, in form of variable and routine
 * resolution scopes.
 * 
 */
public class SILContext {

  private SILInterpreter interpreter;
  private VariableResolver variableResolver;
  private RoutineResolver routineResolver;

  private Map<String, String> environment;

  private Map<String, Object> metaInfo;

  private SILScriptParameters inputParameters;

  private TypeInst typeInstances;

  /**
   * Creates a new context based on the given interpreter, resolvers, input
   * arguments and type instances. The input arguments are passed to the
   * variable resolver.
   * 
   * @param args
   *          Input argument list
   * @param interpreter
   *          The interpreter that generated this context
   * @param variableResolver
   *          The variable resolver scope
   * @param routineResolver
   *          The routine resolver scope
   * @param environment
   *          the environment map (env)
   * @param typeInst
   *          the type instances to use
   */
  public SILContext(SILInterpreter interpreter,
      VariableResolver variableResolver, RoutineResolver routineResolver,
      SILScriptParameters args, Map<String, String> environment,
      TypeInst typeInst) {

    // The three-argument constructor runs first because it stores inputParameters, which
    // setVariableResolver then forwards. It also resets both resolvers to null and typeInstances
    // to a fresh TypeInst, so the setters below must run after it.
    this(interpreter, args, environment);

    setVariableResolver(variableResolver);
    setRoutineResolver(routineResolver);
    // This replaces the TypeInst created in setupContext. A null typeInst leaves the context with
    // no type instances.
    setTypeInstances(typeInst);
  }

  /**
   * Creates a new context based on the given interpreter, resolvers and input
   * arguments. The input arguments are passed to the variable resolver.
   * 
   * @param args
   *          Input argument list
   * @param interpreter
   *          The interpreter that generated this context
   * @param variableResolver
   *          The variable resolver scope
   * @param routineResolver
   *          The routine resolver scope
   * @param environment
   *          the environment map (env)
   */
  public SILContext(SILInterpreter interpreter,
      VariableResolver variableResolver, RoutineResolver routineResolver,
      SILScriptParameters args, Map<String, String> environment) {
    // A fresh TypeInst is supplied here, so callers of this constructor never share type instances
    // with another context.
    this(interpreter, variableResolver, routineResolver, args, environment,
        new TypeInst());
  }

  /**
   * Creates a new context based on the given interpreter and resolvers
   * 
   * @param interpreter
   *          The interpreter that generated this context
   * @param variableResolver
   *          The variable resolver scope
   * @param routineResolver
   *          The routine resolver scope
   */
  public SILContext(SILInterpreter interpreter,
      VariableResolver variableResolver, RoutineResolver routineResolver) {
    // With null args, nothing is forwarded to the variable resolver. The null environment becomes
    // an empty map that holds only sil.home = ".".
    this(interpreter, variableResolver, routineResolver, null, null);
  }

  /**
   * Creates a new context based on the given interpreter
   * 
   * @param interpreter
   *          The interpreter that generated this context
   * @param args
   *          The command line arguments the SIL script was called with
   * @param environment
   *          the environment map (env)
   */
  public SILContext(SILInterpreter interpreter, SILScriptParameters args,
      Map<String, String> environment) {
    // This must be set before any setVariableResolver call, because that method reads it.
    this.inputParameters = args;
    setupContext(interpreter, environment);
  }

  /**
   * Helper method to set up the context
   * 
   * @param interpreter
   *          The interpreter that generated this context
   * @param environment
   *          the environment map
   */
  private void setupContext(SILInterpreter interpreter,
      Map<String, String> environment) {
    // A non-null map is kept as the same instance, not copied, so patchEnv and later writes change
    // the caller's map.
    this.environment = (environment == null) ? new HashMap<String, String>()
        : environment;
    this.metaInfo = new HashMap<String, Object>();
    // This runs after environment is known to be non-null.
    patchEnv();

    this.routineResolver = null;
    this.variableResolver = null;

    this.interpreter = interpreter;
    this.typeInstances = new TypeInst();
  }

  public TypeInst getTypeInstances() {
    return this.typeInstances;
  }

  public void setTypeInstances(TypeInst typeInstances) {
    this.typeInstances = typeInstances;
  }

  /**
   * Sets the variable resolving scope
   * 
   * @param variableResolver
   *          The new variable resolver
   */
  public void setVariableResolver(VariableResolver variableResolver) {
    this.variableResolver = variableResolver;
    if (inputParameters != null) {
      // When input parameters exist, variableResolver must be non-null here.
      this.variableResolver.setInputParameters(inputParameters);
    }
  }

  /**
   * Sets the routine resolving scope
   * 
   * @param routineResolver
   *          The new routine resolver
   */
  public void setRoutineResolver(RoutineResolver routineResolver) {
    this.routineResolver = routineResolver;
  }

  /**
   * Returns the variable resolver of this context
   * 
   * @return VariableResolver for this SIL context
   */
  public VariableResolver getVariableResolver() {
    return this.variableResolver;
  }

  /**
   * Returns the routine resolver of this context
   * 
   * @return RoutineResolver for this SIL context
   */
  public RoutineResolver getRoutineResolver() {
    return this.routineResolver;
  }

  /**
   * Returns the environment variables
   * 
   * @return the environment map of this context
   */
  public Map<String, String> getEnvironment() {
    return environment;
  }

  /**
   * Returns the interpreter this context relates to
   * 
   * @return The interpreter for this context
   */
  public SILInterpreter getInterpreter() {
    return interpreter;
  }

  /**
   * Gets meta info for key <code>name</code>
   * 
   * @param name
   *          the meta field (key)
   * @return meta information
   */
  public Object getMetaInformation(String name) {
    return metaInfo.get(name);
  }

  /**
   * Sets new key/value tuple. Any additional info available through
   * <code>obj</code>
   * 
   * @param name
   *          Key
   * @param obj
   *          Value
   */
  public void setMetaInformation(String name, Object obj) {
    this.metaInfo.put(name, obj);
  }

  /**
   * The context of the current thread, giving contained objects access to
   * all values / ressources.
   */
  private static ThreadLocal<SILContext> currentContext = new ThreadLocal<SILContext>();

  /**
   * Returns null on a thread where no context has been set.
   */
  public static SILContext currentContext() {
    return currentContext.get();
  }

  /**
   * This overwrites the thread's context without keeping the old one. SILInterpreter saves the
   * previous value itself and restores it in finally.
   */
  public static void setCurrentContext(SILContext ctx) {
    currentContext.set(ctx);
  }

  // --- private methods

  private void patchEnv() {
    // sil.home is only filled when the key is absent or mapped to null, so an existing value is
    // kept.
    if (null == this.environment.get("sil.home")) {
      this.environment.put("sil.home", ".");
    }
  }
}
