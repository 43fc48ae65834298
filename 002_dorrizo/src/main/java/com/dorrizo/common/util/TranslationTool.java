package com.dorrizo.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a I18N translation tool.
 * <p>
 * Loaded resource bundles are cached per bundle name and locale.
 * </p>
 */
public class TranslationTool {
    /**
     * The logger.
     */
    private static final Log LOG = LogFactory.getLog (TranslationTool.class);

    /**
     * The singleton instance
     */
    private static volatile TranslationTool instance = null;

    /**
     * Cached resource bundles in the format [ResourceBundle Name]:([Locale]:[ResourceBundle]).
     */
    private Map<String, Map<Locale, ResourceBundle>> rbtranslations;

    /**
     * Private ctor.
     */
    private TranslationTool () {
        super ();

        // The outer map is keyed by bundle name. Each value is itself a synchronized map keyed by
        // locale.
        rbtranslations = Collections.synchronizedMap (new HashMap<String, Map<Locale, ResourceBundle>> ());
    }

    /**
     * Gets the singleton instance.
     *
     * @return The instance.
     */
    private static TranslationTool getInstance () {
        TranslationTool result = instance;
        if (result == null) {
            synchronized (TranslationTool.class) {
                result = instance;
                if (result == null) {
                    result = new TranslationTool ();
                    instance = result;
                }
            }
        }

        return result;
    }

    /**
     * Given a certain Locale and a key, loads the translation for such key in the ResourceBundle <code> resourceBundle
     * </code>.
     *
     * @param locale The locale.
     * @param key The key.
     * @param resourceBundle The ResourceBundle name.
     * @param loader A class loader for locating resources.
     *
     * @return The translation, or "???key???" if not found.
     */
    private String translateStringRB (Locale locale, String key, String resourceBundle, ClassLoader loader) {
        ResourceBundle rb;

        Map<Locale, ResourceBundle> bundlesByLocale = getTranslationRBMap (resourceBundle);

        // The class loader is not part of the cache key. Whichever loader first loads a bundle for
        // a locale serves all later calls for that pair.
        rb = bundlesByLocale.get (locale);

        if (rb == null) {
            // Re-checked under the per-bundle lock so that concurrent first calls load the bundle
            // only once.
            synchronized (bundlesByLocale) {
                rb = bundlesByLocale.get (locale);

                if (rb == null) {
                    try {
                        rb = loadResourceBundle (resourceBundle, locale, loader);

                        bundlesByLocale.put (locale, rb);
                    } catch (MissingResourceException ex) {
                        // Failed loads are not cached, so a missing bundle is looked up again on
                        // every call.
                        LOG.warn (String.format ("Resource Bundle %s is missing (locale %s)!", resourceBundle, locale));
                    }
                }
            }
        }

        if ((rb != null) && (key != null)) {
            try {
                return rb.getString (key);
            } catch (MissingResourceException ex) {
                LOG.warn (String.format ("Resource %s is missing for locale %s in ResBundle %s", key,
                        locale, resourceBundle));
            }
        }

        // Reached for a missing bundle, a missing key or a null key. A null key yields
        // "???null???".
        StringBuilder defVal = new StringBuilder ();
        defVal.append ("???").append (key).append ("???");
        return defVal.toString ();
    }

    /**
     * Retrieves the ResourceBundle.
     *
     * @param name The bundle name.
     * @param locale The locale.
     * @param loader The class loader to use.
     *
     * @return The reosurce bundle.
     */
    private ResourceBundle loadResourceBundle (String name, Locale locale, ClassLoader loader)
            throws MissingResourceException {
        // A null loader falls back to ResourceBundle's lookup through the caller's class loader.
        if (loader == null) {
            return ResourceBundle.getBundle (name, locale);
        }

        return ResourceBundle.getBundle (name, locale, loader);
    }

    /**
     * Retrieve the list of translations for a given resourcebundle. If not initialized, initializes the resource.
     *
     * @param resourceBundle The ResourceBundle for which you want a translation list.
     *
     * @return The map.
     */
    private Map<Locale, ResourceBundle> getTranslationRBMap (String resourceBundle) {
        Map<Locale, ResourceBundle> bundlesByLocale = rbtranslations.get (resourceBundle);

        if (bundlesByLocale == null) {
            // Re-checked under the outer lock so only one locale map is ever created per bundle
            // name. A second map would lose bundles cached in the first.
            synchronized (rbtranslations) {
                bundlesByLocale = rbtranslations.get (resourceBundle);

                if (bundlesByLocale == null) {
                    bundlesByLocale = Collections.synchronizedMap (new HashMap<Locale,ResourceBundle> ());

                    rbtranslations.put (resourceBundle, bundlesByLocale);
                }
            }
        }

        return bundlesByLocale;
    }

    /**
     * Given a certain Locale and a key, loads the translation for such key.
     *
     * @param locale The locale.
     * @param key The key.
     * @param resourceBundle The ResourceBundle name.
     * @param loader A class loader for locating resources.
     *
     * @return The translation, or "???key???" if not found.
     */
    public static String translate (Locale locale, String key, String resourceBundle, ClassLoader loader) {
        return TranslationTool.getInstance ().translateStringRB (locale, key, resourceBundle, loader);
    }

    /**
     * Given a certain Locale and a key, loads the translation for such key.
     *
     * @param locale The locale.
     * @param key The key.
     * @param resourceBundle The ResourceBundle name.
     *
     * @return The translation, or "???key???" if not found.
     */
    public static String translate (Locale locale, String key, String resourceBundle) {
        return TranslationTool.getInstance ().translateStringRB (locale, key, resourceBundle, null);
    }

    /**
     * Call this if you want to clear the cache.
     */
    public static void clearCache () {
        // Dropping the instance discards every cached bundle; the next translate call starts with
        // an empty cache.
        synchronized (TranslationTool.class) {
            instance = null;
        }
    }
}
