package com.dorrizo.sil.lang;

import com.dorrizo.common.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for resolving SIL files, expanding escapes, reporting positioned errors and
 * caching property files per path. The class cannot be instantiated.
 */
public final class SILUtils {
    private static final Log LOG = LogFactory.getLog(SILUtils.class);

    private SILUtils() {}

    /**
     * Resolves and returns a File related to a new FileName given. A new FileName is not an existing FileName and
     * trying to resolve will fail.
     *
     * @param context   The SIL context (needed for getting SIL_HOME of SIL installation in cases in which the
     *                  file is resolved as relative)
     * @param fileName  The name of the file
     */
    public static File resolveNewFile(SILContext context, String fileName) {
        // A name that trims to null is logged and thrown as SILException, so it never reaches the
        // File constructor.
        if (StringUtils.trim(fileName)==null) {
            String msg = "No filename provided";
            LOG.error(msg);
            throw new SILException(msg);
        }
        File f = new File(fileName);
        // An absolute path is returned as given and is not checked for existence. Only relative
        // names are placed under sil.home.
        if (f.isAbsolute()) {
            return f;
        }
        // look into SIL HOME:
        String silHome = context.getEnvironment().get("sil.home");
        // If "sil.home" is absent, File(null, name) resolves against the working directory.
        return new File(silHome, fileName);
    }
    //------------------------------------------------------------------------------------------------------------//

    /**
     * Resolves and returns a File related to an existing FileName given. If the file is not found, a SILException
     * is thrown.
     *
     * @param context   The SIL context (needed for getting SIL_HOME of SIL installation in cases in which the
     *                  file is resolved as relative)
     * @param fileName  The name of the file
     */
    public static File resolveFile(SILContext context, String fileName) {
        // This passes trowAway=true, so a missing file throws instead of returning null.
        return resolveFile(context, fileName, true);
    }
    //------------------------------------------------------------------------------------------------------------//

    /**
     * Resolves and returns a File related to an existing FileName given. If trowAway is false and the file is not
     * found then null is returned.
     *
     * @param context   The SIL context (needed for getting SIL_HOME of SIL installation in cases in which the
     *                  file is resolved as relative)
     * @param fileName  The name of the file
     */
    public static File resolveFile(SILContext context, String fileName, boolean trowAway) {
        // A blank name throws whatever trowAway is. The flag only covers a name that resolves but
        // does not exist.
        File f = resolveNewFile(context, fileName);
        if (f.exists()) return f;
        if (trowAway) {
            String msg = String.format("File >>%s<< cannot be found!", fileName);
            LOG.error(msg);
            throw new SILException(msg);
        }
        return null;
    }
    //------------------------------------------------------------------------------------------------------------//

    /**
     * Check the given String s for escaped special characters and replace them with their UTF-8 equiv.
     *
     * @param s The String to check.
     *
     * @return The translated String or the initial String if it didn't contain escape characters.
     */
    public static String replaceUnescapedSpecialCharacters(String s) {
        // Null and empty input are returned as they are, without a copy.
        if (s == null || s.length() == 0) {
            return s;
        }
        // This is true right after a backslash; the next character picks the output. For example,
        // the four characters a, \, t, b become a, tab, b.
        boolean escaped = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (escaped) {
                switch(c) {
                    case '\\': sb.append(c); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case '"': sb.append(c); break;
                    default:
                        // An unknown escape keeps both characters, so \x stays \x.
                        sb.append('\\').append(c);
                }
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else {
                sb.append(c);
            }
        }
        // A trailing lone backslash is dropped because escaped is still true when the loop ends.
        // For example, "abc\" becomes "abc".
        return sb.toString();
    }
    //------------------------------------------------------------------------------------------------------------//

    /**
     * Throws a SILInfoException with a specified message and position details.
     */
    public static void throwAway(int lineNumber, int columnNumber, Throwable cause) {
        // cause must not be null, because its message becomes the error text.
        throwAway(lineNumber, columnNumber, cause.getMessage(), cause);
    }
    /**
     * These are declared void but always throw. Callers still need a return or throw after the
     * call for the compiler's flow analysis.
     */
    public static void throwAway(int lineNumber, int columnNumber, String message, Throwable cause) {
        throw error(lineNumber, columnNumber, message, cause);
    }
    public static void throwAway(int lineNumber, int columnNumber, String message) {
        throw error(lineNumber, columnNumber, message);
    }
    public static SILInfoException error(int lineNumber, int columnNumber, Throwable cause) {
        return error(lineNumber, columnNumber, cause.getMessage(), cause);
    }
    public static SILInfoException error(int lineNumber, int columnNumber, String message, Throwable cause) {
        // Each error is logged and recorded as a FATAL warning before the exception is built. The
        // warning therefore exists even if the returned exception is never thrown. Example text:
        // "[SIL Error on line: 3, column: 7] message".
        String msg = String.format("[SIL Error on line: %d, column: %d] %s", lineNumber, columnNumber, message);
        LOG.error(msg);
        SILProgrammingWarnings.addWarning(SILProgramWarning.Gravity.FATAL, msg);
        return new SILInfoException(lineNumber, columnNumber, msg, cause);
    }
    public static SILInfoException error(int lineNumber, int columnNumber, String message) {
        String msg = String.format("[SIL Error on line: %d, column: %d] %s", lineNumber, columnNumber, message);
        LOG.error(msg);
        SILProgrammingWarnings.addWarning(SILProgramWarning.Gravity.FATAL, msg);
        return new SILInfoException(lineNumber, columnNumber, msg);
    }

    /**
     * One cached map per file path. It is reloaded when the file's modification time changes.
     */
    private static class FilePropertiesStruct {
        private volatile Map<String, String> properties;
        private String filepath;
        private volatile long timestamp;
        private PropertiesFiller filler;
        private final Object lock = new Object();

        private FilePropertiesStruct(String filepath, Map<String, String> properties, PropertiesFiller filler) {
            this.filepath = filepath;
            this.properties = properties;
            this.timestamp = 0L;
            this.filler = filler;
        }

        public Map<String, String> getProperties() {
            File f = new File(filepath);
            // If the file is missing, lastModified() is 0L, so timestamp stays 0 and the filler
            // runs again on every call. A file deleted after loading keeps its last map.
            if (timestamp == 0L  /* never filled in */ ||
                f.exists() && timestamp != f.lastModified()) /* or modified since last filled in */ {
                // The staleness test runs outside the lock, so concurrent callers may each refill.
                // The lock serializes the fill together with the timestamp update.
                synchronized(lock) {
                    properties = filler.fillInProperties(f);
                    timestamp = f.lastModified();
                }
            }
            // Callers get a read-only view of the map from the last fill.
            return Collections.unmodifiableMap(properties);
        }
    }

    /**
     * Builds the property map for a file. It is called on first access and again after each change
     * to the file.
     */
    public static interface PropertiesFiller {
        public Map<String, String> fillInProperties(File f);
    }

    /**
     * Get a Map<String, String> of properties from a file.
     *
     * @param filePath  The full path to the file
     *
     * @return A Map of properties
     */
    public static Map<String, String> getFileProperties(String filePath, PropertiesFiller filler) {
        // The filler only counts when a path is first registered. Later calls reuse the stored
        // struct and its original filler.
        FilePropertiesStruct fps = getRegisteredFilePropertiesStruct(filePath, filler);
        return fps.getProperties();
    }

    /**
     * Keys are path strings exactly as passed, so different spellings of the same file get
     * separate entries. Entries are never removed.
     */
    private static final Map<String, FilePropertiesStruct> registeredFPS = Collections.synchronizedMap(
            new HashMap<String, FilePropertiesStruct>()
    );

    /**
     * Gets or registers a file properties struct for a file. On property get, the struct will verify if
     * starting with the last file update the values were not updated and if true they will be refreshed.
     */
    private static FilePropertiesStruct getRegisteredFilePropertiesStruct(String filePath, PropertiesFiller filler) {
        // Double-checked lookup: the first get is unlocked, and the recheck under the lock creates
        // at most one struct per path.
        FilePropertiesStruct fps = registeredFPS.get(filePath);
        if (fps == null) {
            // Locking on the synchronizedMap itself uses the same monitor as its own methods.
            synchronized(registeredFPS) {
                fps = registeredFPS.get(filePath); // check again to be sure
                if (fps == null) {
                    fps = new FilePropertiesStruct(
                        filePath, new HashMap<String, String>(), filler
                    );
                    registeredFPS.put(filePath, fps);
                }
            }
        }
        return fps;
    }

    /**
     * Get a Map<String, String> of system properties. The properties of the given file will be added over the
     * system properties and environment variables.
     *
     * @param silPropertiesPath The full path to the SIL Properties file to be added over the system
     *                          properties and environment variables
     *
     * @return A Map of properties
     */
    public static Map<String, String> getSystemFileProperties(String silPropertiesPath) {
        // Later layers override earlier ones: environment, then system properties, then the file.
        return getFileProperties(silPropertiesPath, SYSTEM_PROPERTIES_FILLER);
    }

    /**
     * Get a Map<String, String> of properties
     *
     * @param filePropertiesPath The full path to the properties file
     *
     * @return A Map of properties
     */
    public static Map<String, String> getLocalFileProperties(String filePropertiesPath) {
        return getFileProperties(filePropertiesPath, STANDARD_PROPERTIES_FILLER);
    }
    //------------------------------------------------------------------------------------------------------------//

    /**
     * Get a Charset from the Char name. If no char name given or no valid char detected will return
     * the default JVM charset for the platform.
     *
     * @param charsetName Name of the charset
     *
     * @return The charset
     */
    private static Charset fromCharsetName(String charsetName) {
        // Every failure, including an illegal or unsupported name, falls back to the platform
        // default instead of throwing.
        if (StringUtils.trim(charsetName)==null) {
            return Charset.defaultCharset();
        }
        try {
            return Charset.forName(charsetName);
        } catch (Throwable t) {
            LOG.warn(String.format("Could not determine charset from name >>%s<<", charsetName));
            return Charset.defaultCharset();
        }
    }

    /**
     * Order sets precedence: system properties overwrite environment keys of the same name, and
     * sil.properties overwrites both.
     */
    private static final PropertiesFiller SYSTEM_PROPERTIES_FILLER = new PropertiesFiller() {
        @Override
        public Map<String, String> fillInProperties(File f) {
            Map<String, String> ret = new HashMap<String, String>();
            // add all env vars:
            for (Map.Entry<String, String> me : System.getenv().entrySet()) {
                ret.put(me.getKey(), me.getValue());
            }
            // add all system properties:
            for (Map.Entry<Object, Object> me : System.getProperties().entrySet()) {
                // Entries with a null key or value are skipped.
                String k = me.getKey()==null?null:me.getKey().toString();
                String v = me.getValue()==null?null:me.getValue().toString();
                if (k != null && v != null) {
                    ret.put(k, v);
                }
            }
            // finally the local sil.properties:
            if (f.exists()) {
                Properties p = new Properties();
                FileInputStream is = null;
                try {
                    is = new FileInputStream(f);
                    p.load(is);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Loaded SIL properties from %s", f.getAbsolutePath()));
                    }
                } catch (IOException e) {
                    // A read error is logged, not thrown. Whatever p already holds is still merged
                    // below.
                    LOG.error("IOException while reading sil.properties file:" + e.getMessage());
                } finally {
                    if (is != null) {
                        try { is.close(); } catch (IOException ex) {
                            LOG.error("IOException while closing sil.properties file:" + ex.getMessage());
                        }
                    }
                }
                for (Map.Entry<Object, Object> me: p.entrySet()) {
                    ret.put(me.getKey().toString(), me.getValue()==null?null:me.getValue().toString());
                }
            }
            return ret;
        }
    };

    /**
     * Holds the file's entries only. A missing file gives an empty map.
     */
    private static final PropertiesFiller STANDARD_PROPERTIES_FILLER = new PropertiesFiller() {
        @Override
        public Map<String, String> fillInProperties(File f) {
            Map<String, String> ret = new HashMap<String, String>();
            if (f.exists()) {
                Properties p = new Properties();
                FileInputStream is = null;
                try {
                    is = new FileInputStream(f);
                    p.load(is);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Loaded properties from %s", f.getAbsolutePath()));
                    }
                } catch (IOException e) {
                    LOG.error(String.format("IOException while reading file %s: %s", f.getAbsolutePath(), e.getMessage()));
                } finally {
                    if (is != null) {
                        try { is.close(); } catch (IOException ex) {
                            LOG.error("IOException while closing file:" + ex.getMessage());
                        }
                    }
                }
                for (Map.Entry<Object, Object> me : p.entrySet()) {
                    ret.put(me.getKey().toString(), me.getValue()==null?null:me.getValue().toString());
                }
            }
            return ret;
        }
    };
}
