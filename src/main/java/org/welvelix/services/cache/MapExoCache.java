/*
 * Keeps cache entries in a ConcurrentHashMap, which rejects nulls, so put with a null key or value
 * throws.
 */
package org.welvelix.services.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class MapExoCache<K extends Serializable, V> implements ExoCache<K, V> {

  private final Map<K, V> entries = new ConcurrentHashMap<>();

  @Override
  public V get(K key) {
    return entries.get(key);
  }

  @Override
  public void put(K key, V value) {
    entries.put(key, value);
  }

  @Override
  public V remove(K key) {
    return entries.remove(key);
  }

  // a single node holds every entry
  @Override
  public void removeLocal(K key) {
    entries.remove(key);
  }

  @Override
  public void removeMatching(Predicate<? super K> keyFilter) {
    // Removes every key the predicate accepts; puts that run during the sweep may or may not be
    // seen by it.
    entries.keySet().removeIf(keyFilter);
  }
}
