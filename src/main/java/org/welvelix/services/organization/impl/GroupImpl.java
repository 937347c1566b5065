/*
 * Group identified only by an id that is set at construction and never changes.
 */
package org.welvelix.services.organization.impl;

import org.welvelix.services.organization.Group;

public class GroupImpl implements Group {

  private final String id;

  public GroupImpl(String id) {
    this.id = id;
  }

  @Override
  public String getId() {
    return id;
  }
}
