/*
 * The container starts it once, after all its configuration paths have loaded.
 */
package org.welvelix.container;

public interface Startable {
  void start() throws Exception;
}
