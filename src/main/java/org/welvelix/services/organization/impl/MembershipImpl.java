/*
 * Links a user name, a group id and a membership type, each of which can be set after
 * construction; the no-argument constructor leaves all three null.
 */
package org.welvelix.services.organization.impl;

import org.welvelix.services.organization.Membership;

public class MembershipImpl implements Membership {

  private String membershipType;

  private String userName;

  private String groupId;

  public MembershipImpl() {
  }

  public MembershipImpl(String membershipType, String userName, String groupId) {
    this.membershipType = membershipType;
    this.userName = userName;
    this.groupId = groupId;
  }

  @Override
  public String getId() {
    // Joins the three parts with colons: type "manager", user "user1" and group "/staff" give
    // "manager:user1:/staff". A null part shows as "null", and the id changes whenever a setter
    // runs.
    return membershipType + ":" + userName + ":" + groupId;
  }

  @Override
  public String getMembershipType() {
    return membershipType;
  }

  public void setMembershipType(String membershipType) {
    this.membershipType = membershipType;
  }

  @Override
  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  @Override
  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }
}
