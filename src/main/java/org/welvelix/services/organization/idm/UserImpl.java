/*
 * Holds one user's account fields: a user name fixed at construction, a first name, last name and
 * email that can be changed, and an enabled flag; clone gives a field-by-field copy of all of
 * them.
 */
package org.welvelix.services.organization.idm;

import org.welvelix.services.organization.ExtendedCloneable;
import org.welvelix.services.organization.User;

public class UserImpl implements User, ExtendedCloneable {

  /**
   * Final, so a user cannot be renamed through this object; a different name needs a new instance.
   */
  private final String userName;

  private String firstName;

  private String lastName;

  private String email;

  // new users are enabled
  private boolean enabled = true;

  public UserImpl(String userName) {
    this.userName = userName;
  }

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  @Override
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }

  @Override
  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  @Override
  public String getEmail() {
    return email;
  }

  @Override
  public void setEmail(String email) {
    this.email = email;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public UserImpl clone() {
    try {
      // Object.clone copies the fields one by one, so the copy shares the same immutable String
      // values.
      return (UserImpl) super.clone();
    } catch (CloneNotSupportedException e) {
      // Rethrown unchecked, so callers of clone need no catch block.
      throw new IllegalStateException(e);
    }
  }
}
