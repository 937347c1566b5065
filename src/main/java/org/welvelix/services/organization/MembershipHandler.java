/*
 * Finds, links and removes memberships and notifies registered listeners; the broadcast flag
 * decides whether listeners hear about a write.
 */
package org.welvelix.services.organization;

import java.util.Collection;

public interface MembershipHandler {

  Collection<Membership> findMembershipsByUser(String userName) throws Exception;

  Membership findMembershipByUserGroupAndType(String userName, String groupId, String type) throws Exception;

  void linkMembership(User user, Group group, MembershipType type, boolean broadcast) throws Exception;

  // null when the membership is already gone
  Membership removeMembership(String id, boolean broadcast) throws Exception;

  /**
   * Removes all memberships of a user and returns the ones removed.
   */
  Collection<Membership> removeMembershipByUser(String userName, boolean broadcast) throws Exception;

  void addMembershipEventListener(MembershipEventListener listener);

  void removeMembershipEventListener(MembershipEventListener listener);
}
