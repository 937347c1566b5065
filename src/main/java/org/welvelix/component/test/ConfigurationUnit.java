/*
 * Names one configuration resource path and the container scope it loads into.
 */
package org.welvelix.component.test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationUnit {
  ContainerScope scope();

  String path();
}
