package org.welvelix.services.organization;

/**
 * Receives membership events. Each method does nothing, so a subclass overrides only the ones it
 * needs; isNew tells whether the save created the membership.
 */
public abstract class MembershipEventListener {

  public void preSave(Membership membership, boolean isNew) throws Exception {
  }

  public void postSave(Membership membership, boolean isNew) throws Exception {
  }

  public void postDelete(Membership membership) throws Exception {
  }
}
