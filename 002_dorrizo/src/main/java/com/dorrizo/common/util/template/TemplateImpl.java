/*
 * Holds a template's key and name plus one string map that serves as the property lookup and also
 * maps resource keys to class-loader resource paths.
 */
package com.dorrizo.common.util.template;

import java.io.InputStream;
import java.util.Map;

/**
 * Basic template (with resources loaded through a class loader)
 */
public class TemplateImpl implements Template {
  private final String key;
  private final String name;
  private final Map<String, String> index;
  private final ClassLoader classLoader;


  public TemplateImpl(final String key, final String name, final Map<String, String> index, final ClassLoader classLoader) {
    this.key = key;
    this.name = name;
    this.index = index;
    this.classLoader = classLoader;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public InputStream getResource(String key) {
    // The resource key is first looked up in the property map. For example, if "body" maps to a
    // path, that path is opened. An unknown key returns null before the class loader is used.
    final String value = index.get(key);
    if (value == null) {
      return null;
    }
    // The class loader must be non-null whenever the key is found.
    return classLoader.getResourceAsStream(value);
  }


  @Override
  public String getProperty(String key) {
    return index.get(key);
  }
}
