/*
 * Gives access to the handlers of users, profiles, memberships, groups and membership types.
 */
package org.welvelix.services.organization;

public interface OrganizationService {

  UserHandler getUserHandler();

  UserProfileHandler getUserProfileHandler();

  MembershipHandler getMembershipHandler();

  GroupHandler getGroupHandler();

  MembershipTypeHandler getMembershipTypeHandler();
}
