/*
 * Membership type described only by a name fixed at construction and returned by getName.
 */
package org.welvelix.services.organization.impl;

import org.welvelix.services.organization.MembershipType;

public class MembershipTypeImpl implements MembershipType {

  private final String name;

  public MembershipTypeImpl(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }
}
