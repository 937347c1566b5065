/*
 * Looks up a membership type by its name.
 */
package org.welvelix.services.organization;

public interface MembershipTypeHandler {

  MembershipType findMembershipType(String name) throws Exception;
}
