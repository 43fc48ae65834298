package com.dorrizo.common.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Reads classpath resources. Names are resolved against a class, as {@link Class#getResource(String)} does.
 */
public class ResourceUtils {

  private ResourceUtils() {
  }

  /**
   * @return the resource's URL, or null when there is no such resource.
   */
  public static URL getResourceAsURL(String name) {
    return ResourceUtils.class.getResource(name);
  }

  public static InputStream getAsInputStream(String name, Class<?> clazz) throws IOException {
    InputStream is = clazz.getResourceAsStream(name);
    if (is == null) {
      throw new FileNotFoundException("Resource not found: " + name);
    }
    return is;
  }

  public static Properties getAsProperties(String name) throws IOException {
    return getAsProperties(name, ResourceUtils.class);
  }

  public static Properties getAsProperties(String name, Class<?> clazz) throws IOException {
    Properties props = new Properties();
    try (InputStream is = getAsInputStream(name, clazz)) {
      props.load(is);
    }
    return props;
  }
}
