/*
 * Looks up membership types as IDM role types and wraps the found type's name, returning null when
 * the store has no role type of that name.
 */
package org.welvelix.services.organization.idm;

import org.picketlink.idm.api.RoleType;
import org.welvelix.services.organization.MembershipType;
import org.welvelix.services.organization.MembershipTypeHandler;
import org.welvelix.services.organization.impl.MembershipTypeImpl;

public class MembershipTypeDAOImpl implements MembershipTypeHandler {

  private final PicketLinkIDMService idmService;

  public MembershipTypeDAOImpl(PicketLinkIDMService idmService) {
    this.idmService = idmService;
  }

  @Override
  public MembershipType findMembershipType(String name) throws Exception {
    // Asks the role manager of the current thread's session on each call.
    RoleType type = idmService.getIdentitySession().getRoleManager().getRoleType(name);
    return type == null ? null : new MembershipTypeImpl(type.getName());
  }
}
