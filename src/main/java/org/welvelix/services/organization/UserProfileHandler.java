/*
 * Creates, saves, finds and removes user profiles, and notifies listeners when broadcast is true.
 * A new profile instance stays unsaved until saveUserProfile stores it.
 */
package org.welvelix.services.organization;

public interface UserProfileHandler {

  UserProfile createUserProfileInstance(String userName);

  void saveUserProfile(UserProfile profile, boolean broadcast) throws Exception;

  UserProfile findUserProfileByName(String userName) throws Exception;

  // null when there is no profile to remove
  UserProfile removeUserProfile(String userName, boolean broadcast) throws Exception;

  void addUserProfileEventListener(UserProfileEventListener listener);

  void removeUserProfileEventListener(UserProfileEventListener listener);
}
