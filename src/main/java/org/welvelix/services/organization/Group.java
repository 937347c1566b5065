package org.welvelix.services.organization;

public interface Group {

  // the full id, e.g. "/platform/users"
  String getId();
}
