package com.dorrizo.common.util.template;

import java.io.InputStream;

/**
 * Representation of arbitrary template: this is used from more comprehensive/expensive template representations (html, email, etc.)
 */
public interface Template {

  /**
   * Get template key
   * @return
   */
  String getKey();

  /**
   * Get english template name (should be user friendly)
   * @return
   */
  String getName();

  /**
   * Get internal resource corresponding to a given resource key
   * @return An input stream
   */
  InputStream getResource(String key);

  /**
   * Get template variable
   * @param key
   * @return
   */
  String getProperty(String key);

}
