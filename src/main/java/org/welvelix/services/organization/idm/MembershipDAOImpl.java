/*
 * Keeps one FutureExoCache in front of the membership cache. It loads a single membership or a
 * user's full list, depending on whether the key has a group. Every write evicts the affected
 * single entry and the user's list through orgService.evict before changing any role, and evict
 * repeats the eviction at commit. Cache keys carry the stored spelling of the user name, so
 * lookups under another case reach the same entry. Listeners hear about writes only when broadcast
 * is true.
 */
package org.welvelix.services.organization.idm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.picketlink.idm.api.Role;
import org.picketlink.idm.api.RoleManager;
import org.welvelix.commons.cache.future.FutureExoCache;
import org.welvelix.services.organization.Group;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.MembershipEventListener;
import org.welvelix.services.organization.MembershipHandler;
import org.welvelix.services.organization.MembershipType;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.cache.MembershipCacheKey;
import org.welvelix.services.organization.impl.MembershipImpl;

/**
 * Reads and writes the memberships, kept as IDM roles, and caches each one read by key and each user's list under
 * the stored user name.
 */
public class MembershipDAOImpl implements MembershipHandler {

  private final PicketLinkIDMOrganizationServiceImpl orgService;

  private final PicketLinkIDMService idmService;

  private final List<MembershipEventListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * The context is this DAO, so the loader can call its private load methods; the value is either
   * one Membership or a list of them, hence Object.
   */
  private FutureExoCache<MembershipCacheKey, Object, MembershipDAOImpl> futureMembershipCache;

  public MembershipDAOImpl(PicketLinkIDMOrganizationServiceImpl orgService, PicketLinkIDMService idmService) {
    this.orgService = orgService;
    this.idmService = idmService;
    // A key with a null group stands for the user's list. Any other key stands for one membership,
    // which loads as null when the role is absent, and a null is not cached.
    futureMembershipCache = new FutureExoCache<>((dao, key) -> key.groupId() == null ? dao.loadMemberships(key.userName())
                                                                                     : dao.loadMembership(key),
                                                 orgService.getCacheHandler().getMembershipCache());
  }

  @SuppressWarnings("unchecked")
  @Override
  public Collection<Membership> findMembershipsByUser(String userName) throws Exception {
    // Resolves the stored spelling first. An unknown user keeps the given name and loads an empty
    // list, which is cached since it is not null.
    return (Collection<Membership>) futureMembershipCache.get(this,
                                                              new MembershipCacheKey(idmService.getStoredUserName(userName), null, null));
  }

  @Override
  public Membership findMembershipByUserGroupAndType(String userName, String groupId, String type) throws Exception {
    // Only a found membership is cached; a miss returns null and is loaded again on the next call.
    return (Membership) futureMembershipCache.get(this,
                                                  new MembershipCacheKey(idmService.getStoredUserName(userName),
                                                                         groupId,
                                                                         type));
  }

  @Override
  public void linkMembership(User user, Group group, MembershipType type, boolean broadcast) throws Exception {
    saveMembership(new MembershipImpl(type.getName(), user.getUserName(), group.getId()), broadcast);
  }

  public void saveMembership(Membership membership, boolean broadcast) throws Exception {
    // also when the membership is already stored: a list that misses it may still be cached
    onMembershipWritten(membership, false);
    // A membership with null group and type maps to the user's list key, so this evicts the list.
    onMembershipWritten(new MembershipImpl(null, membership.getUserName(), null), false);
    String groupKey = groupKey(membership.getGroupId());
    // isNew is decided once, before any listener runs, so preSave and postSave see the same value.
    // For example, an existing role gives isNew false and no createRole, while both listener calls
    // still run when broadcast is true.
    boolean isNew = !roles().hasRole(membership.getUserName(), groupKey, membership.getMembershipType());
    if (broadcast) {
      for (MembershipEventListener listener : listeners) {
        listener.preSave(membership, isNew);
      }
    }
    // creating a role that exists breaks the transaction
    if (isNew) {
      roles().createRole(membership.getMembershipType(), membership.getUserName(), groupKey);
    }
    if (broadcast) {
      for (MembershipEventListener listener : listeners) {
        listener.postSave(membership, isNew);
      }
    }
  }

  @Override
  public Membership removeMembership(String id, boolean broadcast) throws Exception {
    // Splits at the first two colons, so a group id keeps any later colons. For example,
    // "manager:john:/platform/users" gives type manager, user john and group /platform/users. An
    // id with fewer than two colons throws ArrayIndexOutOfBoundsException.
    String[] parts = id.split(":", 3);
    Membership membership = new MembershipImpl(parts[0], parts[1], parts[2]);
    // also when the membership is already gone: a list that holds it may still be cached
    onMembershipWritten(membership, false);
    onMembershipWritten(new MembershipImpl(null, parts[1], null), false);
    String userName = idmService.getStoredUserName(parts[1]);
    String groupKey = groupKey(parts[2]);
    if (!roles().hasRole(userName, groupKey, parts[0])) {
      // Returns null without notifying listeners when no such role exists.
      return null;
    }
    roles().removeRole(parts[0], userName, groupKey);
    // The returned membership carries the stored user name, which may differ in case from the one
    // in the id.
    Membership removed = new MembershipImpl(parts[0], userName, parts[2]);
    if (broadcast) {
      for (MembershipEventListener listener : listeners) {
        listener.postDelete(removed);
      }
    }
    return removed;
  }

  @Override
  public Collection<Membership> removeMembershipByUser(String userName, boolean broadcast) throws Exception {
    String storedName = idmService.getStoredUserName(userName);
    // Reads the roles from the store, not the cache, before evicting, so the list reflects what
    // will actually be removed.
    List<Membership> memberships = loadMemberships(storedName);
    // The names here are already stored spellings, so no per-membership store lookup is needed.
    onMembershipWritten(new MembershipImpl(null, storedName, null), true);
    for (Membership membership : memberships) {
      onMembershipWritten(membership, true);
    }
    // also the entries of memberships the store doesn't hold
    orgService.evict(() -> orgService.getCacheHandler()
                                     .getMembershipCache()
                                     .removeMatching(key -> storedName.equals(key.userName())));
    for (Membership membership : memberships) {
      // Each role is removed and its listeners notified before the next role, so a throwing
      // listener leaves the later roles in place.
      roles().removeRole(membership.getMembershipType(), storedName, groupKey(membership.getGroupId()));
      if (broadcast) {
        for (MembershipEventListener listener : listeners) {
          listener.postDelete(membership);
        }
      }
    }
    // Returns the memberships found before removal; the list is empty for a user without roles or
    // unknown to the store.
    return memberships;
  }

  @Override
  public void addMembershipEventListener(MembershipEventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeMembershipEventListener(MembershipEventListener listener) {
    listeners.remove(listener);
  }

  /**
   * Evicts the entry of the membership, or with a null group and type, the list of its user. storedUserName says
   * whether its user name is already the stored spelling.
   */
  protected void onMembershipWritten(Membership membership, boolean storedUserName) throws Exception {
    String userName = storedUserName ? membership.getUserName() : idmService.getStoredUserName(membership.getUserName());
    MembershipCacheKey key = new MembershipCacheKey(userName, membership.getGroupId(), membership.getMembershipType());
    // Removes through FutureExoCache so that a load of this key running at that moment does not
    // cache its value; evict runs the removal now and again at commit.
    orgService.evict(() -> futureMembershipCache.remove(key));
  }

  private List<Membership> loadMemberships(String storedName) throws Exception {
    List<Membership> memberships = new ArrayList<>();
    // The store matches the name whatever its case, and each membership takes the user's id from
    // the role, which is the stored spelling.
    org.picketlink.idm.api.User user = idmService.findUser(storedName);
    if (user != null) {
      for (Role role : roles().findRoles(user, null)) {
        memberships.add(new MembershipImpl(role.getRoleType().getName(), role.getUser().getId(), role.getGroup().getName()));
      }
    }
    return memberships;
  }

  private Membership loadMembership(MembershipCacheKey key) throws Exception {
    // Answers from the store whether the role exists. The result carries the key's own fields,
    // which hold the stored user name when reached through the finders.
    return roles().hasRole(key.userName(), groupKey(key.groupId()), key.membershipType())
        ? new MembershipImpl(key.membershipType(), key.userName(), key.groupId())
        : null;
  }

  // the role calls take the group by its key
  private String groupKey(String groupId) throws Exception {
    return idmService.getIdentitySession()
                     .getPersistenceManager()
                     .createGroupKey(groupId, PicketLinkIDMService.GROUP_TYPE);
  }

  private RoleManager roles() throws Exception {
    return idmService.getIdentitySession().getRoleManager();
  }
}
