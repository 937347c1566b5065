/*
 * Creates, finds, enables, removes and authenticates users, and notifies listeners of writes when
 * broadcast is true. createUserInstance only builds an unsaved object; createUser stores it.
 */
package org.welvelix.services.organization;

public interface UserHandler {

  User createUserInstance(String userName);

  void createUser(User user, boolean broadcast) throws Exception;

  User findUserByName(String userName, UserStatus status) throws Exception;

  User setEnabled(String userName, boolean enabled, boolean broadcast) throws Exception;

  // null when there is no such user
  User removeUser(String userName, boolean broadcast) throws Exception;

  boolean authenticate(String userName, String password) throws Exception;

  void addUserEventListener(UserEventListener listener);

  void removeUserEventListener(UserEventListener listener);
}
