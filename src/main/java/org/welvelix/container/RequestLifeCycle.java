/*
 * Brackets one request; AbstractKernelTest's begin and end call these on each component.
 */
package org.welvelix.container;

public interface RequestLifeCycle {
  void startRequest() throws Exception;

  void endRequest() throws Exception;
}
