package com.dorrizo.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ArrayListMultimap;

/**
 * Groups values by key, keeping their insertion order, and hands them out as a map of lists.
 */
public class ArrayListMultimapWrapper<K, V> {

  private final ArrayListMultimap<K, V> multimap = ArrayListMultimap.create();

  private final Set<K> keyOrder = new LinkedHashSet<K>();

  public void add(K key, V value) {
    multimap.put(key, value);
    keyOrder.add(key);
  }

  public Map<K, ArrayList<V>> getMap() {
    Map<K, ArrayList<V>> map = new LinkedHashMap<K, ArrayList<V>>();
    for (K key : keyOrder) {
      map.put(key, new ArrayList<V>(multimap.get(key)));
    }
    return map;
  }
}
