/*
 * ANY is the only status; findUserByName in UserDAOImpl does not consult the status it is given.
 */
package org.welvelix.services.organization;

public enum UserStatus {
  ANY
}
