/*
 * Loads the value of a key for the cache, given a context the caller supplies.
 */
package org.welvelix.commons.cache.future;

import java.io.Serializable;

@FunctionalInterface
public interface Loader<K extends Serializable, V, C> {

  V retrieve(C context, K key) throws Exception;
}
