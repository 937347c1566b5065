package org.welvelix.services.organization;

/**
 * Receives user events after writes; each method does nothing unless a subclass overrides it.
 */
public abstract class UserEventListener {

  public void postSave(User user, boolean isNew) throws Exception {
  }

  public void postSetEnabled(User user) throws Exception {
  }

  public void postDelete(User user) throws Exception {
  }
}
