/*
 * One user's profile: a fixed user name plus a map of string attributes that can be changed.
 */
package org.welvelix.services.organization.impl;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.services.organization.UserProfile;

public class UserProfileImpl implements UserProfile {

  private final String userName;

  private final Map<String, String> attributes = new HashMap<>();

  public UserProfileImpl(String userName) {
    this.userName = userName;
  }

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public String getAttribute(String name) {
    return attributes.get(name);
  }

  @Override
  public void setAttribute(String name, String value) {
    // Replaces any earlier value stored under the same name.
    attributes.put(name, value);
  }

  @Override
  public Map<String, String> getAttributes() {
    // Returns the live map, not a copy, so changes made through it alter this profile.
    return attributes;
  }
}
