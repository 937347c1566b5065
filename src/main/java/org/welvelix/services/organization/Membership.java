/*
 * Describes one user's membership of a group under a membership type.
 */
package org.welvelix.services.organization;

public interface Membership {

  // "type:user:group"
  String getId();

  String getUserName();

  String getGroupId();

  String getMembershipType();
}
