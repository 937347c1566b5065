/*
 * Names a type of membership a user holds in a group.
 */
package org.welvelix.services.organization;

public interface MembershipType {

  String getName();
}
