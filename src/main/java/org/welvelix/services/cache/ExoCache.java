package org.welvelix.services.cache;

import java.io.Serializable;
import java.util.function.Predicate;

public interface ExoCache<K extends Serializable, V> {

  V get(K key);

  void put(K key, V value);

  // returns the value that was cached
  V remove(K key);

  // drops the entry on this node only
  void removeLocal(K key);

  void removeMatching(Predicate<? super K> keyFilter);
}
