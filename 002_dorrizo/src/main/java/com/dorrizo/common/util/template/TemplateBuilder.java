/*
 * Collects a key, a name, a class loader and string properties through chained setters, then
 * passes them to a TemplateImpl in build().
 */
package com.dorrizo.common.util.template;

import java.util.HashMap;
import java.util.Map;

public class TemplateBuilder {
  private String key;
  private String name;
  /**
   * This one map instance goes to every template this builder builds, so properties added after
   * build() also appear in templates already built.
   */
  private final Map<String, String> index = new HashMap<>();
  private ClassLoader classLoader;


  public TemplateBuilder addProperty(final String key, final String value) {
    index.put(key, value);
    return this;
  }

  public TemplateBuilder addKey(final String key) {
    this.key = key;
    return this;
  }

  public TemplateBuilder addName(final String name ) {
    this.name = name;
    return this;
  }

  public TemplateBuilder addClassLoader(final ClassLoader classLoader ) {
    this.classLoader = classLoader;
    return this;
  }

  public Template build() {
    return new TemplateImpl(key, name, index, classLoader);
  }
}
