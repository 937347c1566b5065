/*
 * Wires the organization handlers to one IDM service and cache handler, and runs each request
 * inside an IDM transaction. Handlers evict cache entries through evict, which runs an eviction at
 * once and queues it on the current thread. endRequest commits and then replays that thread's
 * queue. start, run once by the container, creates the configured group and membership types
 * inside its own transaction.
 */
package org.welvelix.services.organization.idm;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.picketlink.idm.api.IdentitySession;
import org.welvelix.container.RequestLifeCycle;
import org.welvelix.container.Startable;
import org.welvelix.services.organization.GroupHandler;
import org.welvelix.services.organization.MembershipHandler;
import org.welvelix.services.organization.MembershipTypeHandler;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserProfileHandler;
import org.welvelix.services.organization.cache.OrganizationCacheHandler;
import org.welvelix.services.organization.idm.cache.CacheableUserHandlerImpl;

public class PicketLinkIDMOrganizationServiceImpl implements OrganizationService, Startable, RequestLifeCycle {

  private final PicketLinkIDMService idmService;

  private final OrganizationCacheHandler cacheHandler;

  private final Properties params;

  // the evictions of this thread's writes, to run again once its transaction commits
  private final ThreadLocal<List<Runnable>> evictionsAtCommit = ThreadLocal.withInitial(ArrayList::new);

  private final UserHandler userHandler;

  private final UserProfileHandler userProfileHandler;

  private final MembershipHandler membershipHandler;

  private final GroupHandler groupHandler;

  private final MembershipTypeHandler membershipTypeHandler;

  public PicketLinkIDMOrganizationServiceImpl(PicketLinkIDMService idmService,
                                              OrganizationCacheHandler cacheHandler,
                                              Properties params) {
    this.idmService = idmService;
    this.cacheHandler = cacheHandler;
    this.params = params;
    // Handlers that evict or call each other get this service; the group and type handlers need
    // only the store.
    userHandler = new CacheableUserHandlerImpl(this, idmService);
    userProfileHandler = new UserProfileDAOImpl(this, idmService);
    membershipHandler = new MembershipDAOImpl(this, idmService);
    groupHandler = new GroupDAOImpl(idmService);
    membershipTypeHandler = new MembershipTypeDAOImpl(idmService);
  }

  public OrganizationCacheHandler getCacheHandler() {
    return cacheHandler;
  }

  /**
   * Runs the eviction now, and again once the transaction commits: a read between the write and the commit may
   * have cached the state the write replaced.
   */
  public void evict(Runnable eviction) {
    eviction.run();
    // The queue is per thread, so an eviction is replayed only when the thread that wrote ends its
    // request.
    evictionsAtCommit.get().add(eviction);
  }

  @Override
  public void start() throws Exception {
    // Opens its own transaction because the container starts components outside any request.
    startRequest();
    IdentitySession session = idmService.getIdentitySession();
    // The group and membershipTypes params come from the component's value-param entries. A
    // missing membershipTypes throws NullPointerException at split, and "member,manager" yields
    // two role types, each created only if absent.
    String groupId = params.getProperty("group");
    if (session.getPersistenceManager().findGroup(groupId, PicketLinkIDMService.GROUP_TYPE) == null) {
      session.getPersistenceManager().createGroup(groupId, PicketLinkIDMService.GROUP_TYPE);
    }
    for (String type : params.getProperty("membershipTypes").split(",")) {
      if (session.getRoleManager().getRoleType(type) == null) {
        session.getRoleManager().createRoleType(type);
      }
    }
    endRequest();
  }

  @Override
  public void startRequest() throws Exception {
    idmService.getIdentitySession().beginTransaction();
  }

  @Override
  public void endRequest() throws Exception {
    idmService.getIdentitySession().getTransaction().commit();
    // A failing commit throws before this line, so the queued evictions stay on the thread until a
    // later endRequest replays them.
    evictionsAtCommit.get().forEach(Runnable::run);
    // Clears the thread's queue so that a reused thread does not replay evictions from an earlier
    // request.
    evictionsAtCommit.remove();
  }

  @Override
  public UserHandler getUserHandler() {
    return userHandler;
  }

  @Override
  public UserProfileHandler getUserProfileHandler() {
    return userProfileHandler;
  }

  @Override
  public MembershipHandler getMembershipHandler() {
    return membershipHandler;
  }

  @Override
  public GroupHandler getGroupHandler() {
    return groupHandler;
  }

  @Override
  public MembershipTypeHandler getMembershipTypeHandler() {
    return membershipTypeHandler;
  }
}
