package com.dorrizo.common.util;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class supports generic class instance creation.<br />
 * There are two available methods for constructor parameters - by type only or type / value.<br />
 * The provided factory methods are meant to spare some typing :). <br />
 * Besides that, the amount of exceptions that can be launched by the reflection API are minimized. 
 */
public class ClazzHelper {
	
	private static final Log LOG = LogFactory.getLog(ClazzHelper.class);
	
	/**
	 * Static helpers only; no instances.
	 */
	private ClazzHelper() {}
	
	/**
	 * @param clazzName
	 * @param callerCL the class loader to use, or null for the default one.
	 * @return true if the class can be loaded.
	 */
	public static boolean exists(String clazzName, ClassLoader callerCL) {
		// Only Exception is caught. A null name gives false, but linkage errors such as
		// NoClassDefFoundError propagate.
		try {
			forName(clazzName, callerCL);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * @param clazzName
	 * @return true if the class can be loaded with the default class loader.
	 */
	public static boolean exists(String clazzName) {
		return exists(clazzName, null);
	}
	
	/**
	 * @param clazzName
	 * @param callerCL the class loader to use, or null for the default one.
	 * @return the loaded class, or null if it could not be loaded.
	 */
	public static Class<?> toClass(String clazzName, ClassLoader callerCL) {
		try {
			return forName(clazzName, callerCL);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * @param clazzName
	 * @return the class loaded with the default class loader, or null if it could not be loaded.
	 */
	public static Class<?> toClass(String clazzName) {
		return toClass(clazzName, null);
	}
	
	/**
	 * Loads the class with the given class loader and invokes a matching public constructor.
	 * @param clazzName
	 * @param callerCL
	 * @param paramClses
	 * @param params
	 * @return
	 * @throws ClazzException
	 */
	public static Object createInstance(String clazzName, ClassLoader callerCL,
			Class<?>[] paramClses, Object... params) throws ClazzException {
		// simple construction
		try {

			Class<?> clz = forName(clazzName, callerCL);

			return createInstance(clz, paramClses, params);
		} catch (ClassNotFoundException ex) {
			String msg = String.format("Could not instantiate class >>%s<<. Class was not found.", clazzName);
			LOG.error(msg, ex);
			throw new ClazzException(msg, ex);
		}
	}
	
	/**
	 * Loads the class with the given class loader and invokes its default, public constructor.
	 * @param clazzName
	 * @param callerCL
	 * @return
	 * @throws ClazzException
	 */
	public static Object createInstance(String clazzName, ClassLoader callerCL
			) throws ClazzException {
		// The null binds to paramClses, and params arrives as an empty array. The public no-arg
		// constructor is therefore looked up through getConstructor.
		return createInstance(clazzName, callerCL, null);
	}
	
	/**
	 * Loads the class with the default class loader and invokes a matching public constructor.
	 * @param clazzName
	 * @param paramClses
	 * @param params
	 * @return
	 * @throws ClazzException
	 */
	public static Object createInstance(String clazzName, Class<?>[] paramClses, 
			Object... params) throws ClazzException {
		return createInstance(clazzName, (ClassLoader)null, paramClses, params);
	}
	
	/**
	 * Simply invoke a default, public construtor.
	 * @param clazzName
	 * @return
	 * @throws ClazzException
	 */
	public static Object createInstance(String clazzName) throws ClazzException {		
		return createInstance(clazzName, (ClassLoader)null, null);
	}
	
	/**
	 * When using this method, the logic in it will base the constructor search solely on the type of parameters. <br />
	 * This means that in case of a constructor with generic declaration (for example a list of objects), 
	 * the method will search for a constructor with a list parameter - there might be ambiguity. <br />
	 * To really differentiate between constructors, use types and actual values 
	 * in the {@link #createInstance(Class, Class[], Object...)} method.
	 * @param <T>
	 * @param clazzName
	 * @param castClazz
	 * @param callerCL
	 * @param paramClses
	 * @param params
	 * @return
	 * @throws ClazzException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createInstance(String clazzName, Class<T> castClazz, 
			ClassLoader callerCL, Class<?>[] paramClses, 
			Object... params) throws ClazzException {
		// simple construction
		try {
			
			Class<?> clz = forName(clazzName, callerCL);

			// A ClazzException from the inner call passes through unchanged. Only lookup and cast
			// failures are wrapped here, and they are logged at debug level.
			return castClazz.cast(createInstance(clz, paramClses, params));
			
		} catch (ClassNotFoundException ex) {
			String msg = String.format("Could not instantiate class >>%s<<. Class was not found.", clazzName);
			LOG.debug(msg, ex);
			throw new ClazzException(msg, ex);
		} catch (ClassCastException ex) {
			String msg = String.format("Could not cast class >>%s<< to >>%s<<", clazzName, castClazz.getName());
			LOG.debug(msg, ex);
			throw new ClazzException(msg, ex);
		}
	}
	
	/**
	 * When using this method, the logic in it will base the constructor search solely on the type of parameters. <br />
	 * This means that in case of a constructor with generic declaration (for example a list of objects), 
	 * the method will search for a constructor with a list parameter - there might be ambiguity. <br />
	 * To really differentiate between constructors, use types and actual values 
	 * in the {@link #createInstance(Class, Class[], Object...)} method.
	 * <p /> The callerCL will be used to load the class. 
	 * @param <T>
	 * @param clazzName
	 * @param castClazz
	 * @param callerCL
	 * @return
	 * @throws ClazzException
	 */
	public static <T> T createInstance(String clazzName, Class<T> castClazz,
			ClassLoader callerCL) throws ClazzException {
		return createInstance(clazzName, castClazz, callerCL, null);
	}
	
	/**
	 * When using this method, the logic in it will base the constructor search solely on the type of parameters. <br />
	 * This means that in case of a constructor with generic declaration (for example a list of objects), 
	 * the method will search for a constructor with a list parameter - there might be ambiguity. <br />
	 * To really differentiate between constructors, use types and actual values 
	 * in the {@link #createInstance(Class, Class[], Object...)} method.
	 * <p /> The class loader of castClazz will be used to load the class. 
	 * @param <T>
	 * @param clazzName
	 * @param castClazz
	 * @param paramClses
	 * @param params
	 * @return
	 * @throws ClazzException
	 */
	public static <T> T createInstance(String clazzName, Class<T> castClazz,
			Class<?>[] paramClses, Object... params
			) throws ClazzException {
		// getClassLoader() returns null for bootstrap classes such as String, which falls back to
		// Class.forName.
		return createInstance(clazzName, castClazz, castClazz.getClassLoader(), paramClses, params);
	}
	
	/**
	 * When using this method, the logic in it will base the constructor search solely on the type of parameters. <br />
	 * This means that in case of a constructor with generic declaration (for example a list of objects), 
	 * the method will search for a constructor with a list parameter - there might be ambiguity. <br />
	 * To really differentiate between constructors, use types and actual values 
	 * in the {@link #createInstance(Class, Class[], Object...)} method.
	 * <p /> The class loader of castClazz will be used to load the class. 
	 * @param <T>
	 * @param clazzName
	 * @param castClazz
	 * @return
	 * @throws ClazzException
	 */
	public static <T> T createInstance(String clazzName, Class<T> castClazz) throws ClazzException {
		return createInstance(clazzName, castClazz, castClazz.getClassLoader(), null);
	}
	
	/**
	 * Same as {@link #createInstance(String, Class, Class[], Object...)}
	 * @param <T>
	 * @param clazz
	 * @param paramClses not mandatory.
	 * @param params mandatory.
	 * @return
	 * @throws ClazzException
	 */
	public static <T> T createInstance(Class<T> clazz, Class<?>[] paramClses,
			Object... params) throws ClazzException {		
		try {
			// Reached only when params is passed as an explicit null array. The convenience
			// overloads pass an empty array instead.
			if(paramClses == null && params == null) return clazz.newInstance(); 
			// params mandatory if param classes specified
			else if(paramClses != null && params == null) {
				String msg = String.format("Could not instantiate class >>%s<<. Did you supply valid parameters (we have a number of param classes, but no parameter)?", clazz.getName());
				LOG.error(msg);
				throw new ClazzException(msg);
			} else if(paramClses != null && params != null && paramClses.length != params.length) {
				String msg = String.format("Could not instantiate class >>%s<<. Did you supply valid parameters (different number of param classes vs number of parameters)?", clazz.getName());
				LOG.error(msg);
				throw new ClazzException(msg);
			}
			
			// derive the param classes from the parameter values when not given
			Class<?>[] parameterList = paramClses;
			if(paramClses == null) { 
				parameterList = new Class[params.length];
				for(int i=0; i<params.length; i++) {
					// Exact runtime classes are used. An Integer value will not match an int
					// parameter, and an ArrayList will not match a List parameter; both give
					// NoSuchMethodException. A null value throws NullPointerException here.
					parameterList[i] = params[i].getClass();
				}
			}
			
			if(LOG.isDebugEnabled()) {
				LOG.debug(String.format("Param List Cls: >>%s<<, Params >>%s<<", 
						parameterList != null ? Arrays.toString(parameterList) : "none", 
						params != null ? Arrays.toString(params) : "none"));
				LOG.debug(String.format("Available constructors: %s", 
						clazz.getConstructors() != null ? Arrays.toString(clazz.getConstructors()) : "none"));
			}
			
			
			// Only public constructors are found. An exception thrown inside the constructor
			// arrives wrapped in InvocationTargetException.
			return clazz.getConstructor(parameterList).newInstance(params);
		} catch (InstantiationException ex) {
			String msg = String.format("Could not instantiate class >>%s<<. Did you supply valid parameters ?", clazz.getName());
			LOG.error(msg, ex);
			throw new ClazzException(msg, ex);
		} catch (IllegalAccessException ex) {
			String msg = String.format("Could not instantiate class >>%s<<. Is the constructor public ?", clazz.getName());
			LOG.error(msg, ex);
			throw new ClazzException(msg, ex);
		}  catch (NoSuchMethodException ex) {
			String msg = String.format("Could not instantiate class >>%s<<. No method found with this name.", clazz.getName());
			LOG.error(msg, ex);
			throw new ClazzException(msg, ex);
		} catch (InvocationTargetException ex) {
			String msg = String.format("Could not instantiate class >>%s<<. InvocationTargetException thrown.", clazz.getName());
			LOG.error(msg, ex);
			throw new ClazzException(msg, ex);
		}
	}
	
	/**
	 * Invokes the default, public constructor of the given class.
	 * @param <T>
	 * @param clazz
	 * @return
	 * @throws ClazzException
	 */
	public static <T> T createInstance(Class<T> clazz) {
		// Passes an empty params array, so the public no-arg constructor is used via
		// getConstructor.
		return createInstance(clazz, null);
	}
	
	/**
	 * A more readable alias for {@link Class#cast(Object)} method.
	 * @param <T>
	 * @param clazz
	 * @param value
	 * @return
	 */
	public static <T> T cast(Class<T> clazz, Object value) {
		try {
			// A null value passes the cast and is returned as null.
			return clazz.cast(value);
		} catch (ClassCastException ex) {
			String msg = String.format("Could not cast class to >>%s<<", clazz.getName());
			LOG.error(msg, ex);
			throw new ClazzException(msg, ex);
		}
	}
	
	private static Class<?> forName(String clazzName, ClassLoader callerCL) throws ClassNotFoundException {
		// A null loader means Class.forName, which uses this class's own loader and initializes
		// the class. loadClass does not initialize it.
		return callerCL == null ? Class.forName(clazzName) : callerCL.loadClass(clazzName);
	}
}
