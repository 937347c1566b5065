/*
 * Selects whether a configuration unit loads into the parent or the child container.
 */
package org.welvelix.component.test;

public enum ContainerScope {
  ROOT, PORTAL
}
