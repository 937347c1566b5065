/*
 * Gives JUnit tests a two-level container built from the configuration units named by the test
 * class's ConfiguredBy annotation. Root units load into the parent and portal units into the
 * child. getContainer builds the container once per test class and reuses it across that class's
 * methods. begin and end bracket a request on every RequestLifeCycle component of both levels.
 */
package org.welvelix.component.test;

import java.util.Arrays;

import org.welvelix.container.Container;
import org.welvelix.container.RequestLifeCycle;

import junit.framework.TestCase;

public abstract class AbstractKernelTest extends TestCase {

  // Static because JUnit 3 makes one instance per test method and building the store is slow.
  private static Class<?> configured;

  private static Container container;

  protected Container getContainer() {
    // Rebuilt only when a different test class asks; a class without ConfiguredBy fails here with
    // a NullPointerException.
    if (configured != getClass()) {
      ConfigurationUnit[] units = getClass().getAnnotation(ConfiguredBy.class).value();
      container = new Container(new Container(null, paths(units, ContainerScope.ROOT)), paths(units, ContainerScope.PORTAL));
      configured = getClass();
    }
    return container;
  }

  protected void begin() throws Exception {
    for (RequestLifeCycle component : getContainer().getComponentInstancesOfType(RequestLifeCycle.class)) {
      component.startRequest();
    }
  }

  protected void end() throws Exception {
    for (RequestLifeCycle component : getContainer().getComponentInstancesOfType(RequestLifeCycle.class)) {
      component.endRequest();
    }
  }

  protected void restartTransaction() throws Exception {
    end();
    begin();
  }

  private static String[] paths(ConfigurationUnit[] units, ContainerScope scope) {
    return Arrays.stream(units).filter(unit -> unit.scope() == scope).map(ConfigurationUnit::path).toArray(String[]::new);
  }
}
