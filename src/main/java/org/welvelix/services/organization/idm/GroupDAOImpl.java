/*
 * Finds groups in the IDM store by name under the group type and wraps each as a Group, or returns
 * null when the store has none.
 */
package org.welvelix.services.organization.idm;

import org.welvelix.services.organization.Group;
import org.welvelix.services.organization.GroupHandler;
import org.welvelix.services.organization.impl.GroupImpl;

public class GroupDAOImpl implements GroupHandler {

  private final PicketLinkIDMService idmService;

  public GroupDAOImpl(PicketLinkIDMService idmService) {
    this.idmService = idmService;
  }

  @Override
  public Group findGroupById(String groupId) throws Exception {
    org.picketlink.idm.api.Group group =
                                       idmService.getIdentitySession()
                                                 .getPersistenceManager()
                                                 .findGroup(groupId, PicketLinkIDMService.GROUP_TYPE);
    // The group's IDM name becomes the id of the returned group.
    return group == null ? null : new GroupImpl(group.getName());
  }
}
