/*
 * Looks up a group by its full id.
 */
package org.welvelix.services.organization;

public interface GroupHandler {

  Group findGroupById(String groupId) throws Exception;
}
