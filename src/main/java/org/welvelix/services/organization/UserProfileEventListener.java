package org.welvelix.services.organization;

/**
 * Receives profile saves and deletions; each method does nothing unless overridden.
 */
public abstract class UserProfileEventListener {

  public void postSave(UserProfile profile, boolean isNew) throws Exception {
  }

  public void postDelete(UserProfile profile) throws Exception {
  }
}
