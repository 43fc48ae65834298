/*
 * Keeps one process-wide map of templates by key, reached through getInstance(). The holder class
 * is first initialised on the first getInstance() call. Because the map is a ConcurrentHashMap,
 * adds, removes and lookups can come from several threads.
 */
package com.dorrizo.common.util.template;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Template registry
 */
public class TemplateRegistry {

  private final Map<String, Template> TEMPLATES = new ConcurrentHashMap<>();

  public static TemplateRegistry getInstance() {
    return TemplateRegistry.SingletonHolder.INSTANCE;
  }

  private static class SingletonHolder {
    public static final TemplateRegistry INSTANCE = new TemplateRegistry();
  }

  public void addTemplate(final Template template) {
    // An existing key is replaced. A null key throws because ConcurrentHashMap rejects null keys.
    TEMPLATES.put(template.getKey(), template);
  }

  public void removeTemplate(final String key) {
    TEMPLATES.remove(key);
  }

  public Template getTemplate(final String key) {
    return TEMPLATES.get(key);
  }

  private Comparator<Template> TEMPLATE_NAME_COMPARATOR = new Comparator<Template>() {
    @Override
    public int compare(Template o1, Template o2) {
      return o1.getName().compareTo(o2.getName());
    }
  };

  /**
   * Each call builds a fresh name-ordered snapshot. Templates with equal names count as one, so
   * only one of them is kept. A null name throws.
   */
  public Set<Template> getTemplates() {
    Set<Template> setTemplates = new TreeSet<>(TEMPLATE_NAME_COMPARATOR);
    setTemplates.addAll(TEMPLATES.values());
    return Collections.unmodifiableSet(setTemplates);
  }

}
