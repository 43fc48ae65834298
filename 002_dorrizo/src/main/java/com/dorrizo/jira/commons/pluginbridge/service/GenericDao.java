/*
 * CRUD contract over rows held as maps from field name to value; read and delete pick rows with a
 * filter map, while create and update return a map.
 */
package com.dorrizo.jira.commons.pluginbridge.service;

import java.util.Collection;
import java.util.Map;

public interface GenericDao {

    Map<String, Object> create(Map<String, Object> data);

    Collection<Map<String, Object>> read(Map<String, Object> filter);

    Collection<Map<String, Object>> readAll();

    Map<String, Object> update(Map<String, Object> data);

    void delete(Map<String, Object> filter);
}
