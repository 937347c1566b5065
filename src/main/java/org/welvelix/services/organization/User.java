/*
 * Describes a user: a fixed user name, editable name and email fields, and whether the account is
 * enabled.
 */
package org.welvelix.services.organization;

public interface User {

  String getUserName();

  String getFirstName();

  void setFirstName(String firstName);

  String getLastName();

  void setLastName(String lastName);

  String getEmail();

  void setEmail(String email);

  boolean isEnabled();
}
