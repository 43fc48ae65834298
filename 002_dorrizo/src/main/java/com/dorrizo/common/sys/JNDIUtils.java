/*
 * Looks up JNDI names with a fallback search, putting the caller's class loader on the current
 * thread while the search runs. The public lookup methods route to lookupSimple. It tries the name
 * directly, then under java:comp/env, and then, only when no context was passed in, a list of
 * prefixed candidates built by createPossibleNames. Failures are logged at debug level and end in
 * a null result rather than an exception.
 */
package com.dorrizo.common.sys;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JNDIUtils {

	private static Log LOG = LogFactory.getLog(JNDIUtils.class);

	/**
	 * The original context class loader is restored in finally, so the thread gets it back even
	 * when the lookup throws.
	 */
	public static Object lookup(final Context ctx, final String name, final ClassLoader cl) {
		final ClassLoader origCL = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(cl);
			return lookupSimple(ctx, name);
		} finally {
			Thread.currentThread().setContextClassLoader(origCL);
		}
	}

	/**
	 * Uses ctx when one is given, otherwise a new InitialContext that it closes itself in finally;
	 * a context passed in by the caller is never closed here.
	 */
	private static Object lookupSimple(final Context ctx, final String name) {
		Context context = null;
		try {
			context = ((ctx != null) ? ctx : new InitialContext());
			try {
				return context.lookup(name);
			} catch (Throwable t) {
				// not found directly
				LOG.debug(String.format("Naming property [%s] was not found directly (not bound?)", name));
				try {
					final Context envCtx = (Context) context.lookup("java:comp/env");
					return envCtx.lookup(name);
				} catch (Throwable t1) {
					LOG.debug(String.format("Naming property [%s] was not found directly (not bound?) [std]", name));
					// No explicit context given: try the usual JNDI prefixes and return the first match
					if (ctx == null) {
						final String[] possnames = createPossibleNames(name);
						if (possnames != null) {
							for (String possname : possnames) {
								try {
									return context.lookup(possname);
								} catch (Throwable t2) {
									LOG.debug(String.format("Naming property [%s] is not bound", possname));
								}
							}
						}
					}
					// not found by any means
					return null;
				}
			}
		} catch (Throwable t) {
			// Reached when creating the InitialContext fails; the method then falls through to
			// return null.
			LOG.debug(String.format("Naming failed [%s] is not bound", t.getMessage()), t);
		} finally {
			if (ctx == null && context != null) {
				try {
					context.close();
				} catch (Exception e) {
					LOG.debug(String.format("Closing naming context failed [%s]", e.getMessage()), e);
				}
			}
		}
		return null;
	}

	public static Object lookup(final String name, final ClassLoader cl) {
		return lookup(null, name, cl);
	}

	/**
	 * Returns null for names that already start with java:, so no prefixed search runs for them.
	 * Otherwise "mail" gives java:comp/env/mail, java:comp/mail and java:mail. "myDS" counts as a
	 * datasource, so it also gets java:comp/env/jdbc/myDS, java:comp/jdbc/myDS and java:jdbc/myDS,
	 * tried in that order.
	 */
	private static String[] createPossibleNames(final String name) {
		if (name.startsWith("java:")) {
			return null;
		}
		if (!isDatasourceLookup(name)) {
			return new String[] {
					new StringBuffer("java:comp/env/").append(name).toString(),
					new StringBuffer("java:comp/").append(name).toString(),
					new StringBuffer("java:").append(name).toString(),
			};
		} else {
			return new String[] {
					new StringBuffer("java:comp/env/").append(name).toString(),
					new StringBuffer("java:comp/").append(name).toString(),
					new StringBuffer("java:").append(name).toString(),
					new StringBuffer("java:comp/env/jdbc/").append(name).toString(),
					new StringBuffer("java:comp/jdbc/").append(name).toString(),
					new StringBuffer("java:jdbc/").append(name).toString()
			};
		}
	}

	/**
	 * Case-sensitive substring test in which only the listed spellings of db, ds and jdbc count,
	 * so "appDb" matches because it contains "Db".
	 */
	private static boolean isDatasourceLookup(final String name) {
		return name.contains("db")
				|| name.contains("Db")
				|| name.contains("DB")
				|| name.contains("ds")
				|| name.contains("DS")
				|| name.contains("jdbc")
				|| name.contains("Jdbc")
				|| name.contains("JDBC");
	}

}
