package org.welvelix.commons.cache.future;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.welvelix.services.cache.ExoCache;

/**
 * Runs one load per key at a time in front of a cache. A load whose key is removed while it runs hands its value
 * back without caching it, as that value may have been read before the write that removed the key.
 */
public class FutureExoCache<K extends Serializable, V, C> {

  private final Loader<K, V, C> loader;

  private final ExoCache<K, V> cache;

  private final ConcurrentMap<K, Load<V>> loads = new ConcurrentHashMap<>();

  public FutureExoCache(Loader<K, V, C> loader, ExoCache<K, V> cache) {
    this.loader = loader;
    this.cache = cache;
  }

  public V get(C context, K key) throws Exception {
    V value = cache.get(key);
    if (value != null) {
      return value;
    }
    Load<V> load = new Load<>(() -> loader.retrieve(context, key));
    Load<V> running = loads.putIfAbsent(key, load);
    if (running != null) {
      return running.result();
    }
    try {
      load.run();
      value = load.result();
      // synchronized with remove, so that a removal either sees the entry or stops it from being put
      synchronized (load) {
        if (value != null && !load.removed) {
          cache.put(key, value);
        }
      }
      return value;
    } finally {
      loads.remove(key, load);
    }
  }

  public void remove(K key) {
    Load<V> load = loads.get(key);
    if (load != null) {
      synchronized (load) {
        load.removed = true;
      }
    }
    cache.remove(key);
  }

  private static class Load<V> extends FutureTask<V> {

    private boolean removed;

    Load(Callable<V> callable) {
      super(callable);
    }

    V result() throws Exception {
      try {
        return get();
      } catch (ExecutionException e) {
        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
    }
  }
}
