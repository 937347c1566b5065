package org.welvelix.services.organization.cache;

import java.io.Serializable;

import org.welvelix.services.organization.Membership;

/**
 * The key of a membership, or with a null group and type, of the list of a user's memberships.
 */
public record MembershipCacheKey(String userName, String groupId, String membershipType) implements Serializable {

  public MembershipCacheKey(Membership membership) {
    this(membership.getUserName(), membership.getGroupId(), membership.getMembershipType());
  }
}
