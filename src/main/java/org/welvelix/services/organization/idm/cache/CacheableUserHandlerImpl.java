package org.welvelix.services.organization.idm.cache;

import org.welvelix.commons.cache.future.FutureExoCache;
import org.welvelix.services.cache.ExoCache;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.organization.idm.PicketLinkIDMOrganizationServiceImpl;
import org.welvelix.services.organization.idm.PicketLinkIDMService;
import org.welvelix.services.organization.idm.UserDAOImpl;

/**
 * Reads the users through the user cache, where they are kept under their stored name.
 */
public class CacheableUserHandlerImpl extends UserDAOImpl {

  private ExoCache<String, User> userCache;

  private FutureExoCache<String, User, UserStatus> futureUserCache;

  public CacheableUserHandlerImpl(PicketLinkIDMOrganizationServiceImpl orgService, PicketLinkIDMService idmService) {
    super(orgService, idmService);
    userCache = orgService.getCacheHandler().getUserCache();
    futureUserCache = new FutureExoCache<>((status, userName) -> super.findUserByName(userName, status), userCache);
  }

  @Override
  public User findUserByName(String userName, UserStatus status) throws Exception {
    User user = futureUserCache.get(status, userName);
    if (user != null && !user.getUserName().equals(userName)) {
      // entries belong under the stored name; only this node's read put this one here
      userCache.removeLocal(userName);
    }
    return user;
  }

  @Override
  protected void onUserWritten(String userName) {
    orgService.evict(() -> futureUserCache.remove(userName));
  }
}
