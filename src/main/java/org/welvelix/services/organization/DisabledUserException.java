/*
 * Signals that a named user exists but is disabled; authenticate throws it.
 */
package org.welvelix.services.organization;

public class DisabledUserException extends Exception {

  public DisabledUserException(String userName) {
    super("The user " + userName + " is disabled");
  }
}
