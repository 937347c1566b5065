/*
 * Holds a user's named string attributes, keyed by attribute name.
 */
package org.welvelix.services.organization;

import java.util.Map;

public interface UserProfile {

  String getUserName();

  String getAttribute(String name);

  void setAttribute(String name, String value);

  Map<String, String> getAttributes();
}
