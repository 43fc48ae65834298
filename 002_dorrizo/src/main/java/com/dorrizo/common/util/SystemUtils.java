package com.dorrizo.common.util;

import java.util.Map;

/**
 * Contains common System calls.
 */
public class SystemUtils {
    /**
     * Non-instantiable class.
     */
    private SystemUtils () {
    }

    /**
     * Retrieves a system property (as a string) from a given name.
     *
     * @param javaName The property name as a java system variable name
     * @param osName The same, as an environment variable
     *
     * @return The property value, or null if cannot be retrieved.
     */
    public static String getProperty (String javaName, String osName) {
        String ret = null;

        // The Java system property wins. The environment is consulted only when the property is
        // absent or javaName is null.
        if (javaName != null) {
            ret = System.getProperty (javaName);
        }

        if ((ret == null) && (osName != null)) {
            Map<String, String> env = System.getenv ();

            if (env != null) {
                ret = env.get (osName);
            }
        }

        return ret;
    }

    /**
     * Retrieves a system property (as a string) from a given name.
     *
     * @param name The property name as a java system variable name or an environment variable.
     *
     * @return The property value, or null if cannot be retrieved.
     */
    public static String getProperty (String name) {
        // The same name is used for both lookups, so a -D setting overrides an environment
        // variable of that name.
        return getProperty (name, name);
    }
}
