package org.welvelix.services.organization;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.welvelix.commons.cache.future.FutureExoCache;
import org.welvelix.component.test.AbstractKernelTest;
import org.welvelix.component.test.ConfigurationUnit;
import org.welvelix.component.test.ConfiguredBy;
import org.welvelix.component.test.ContainerScope;
import org.welvelix.services.cache.ExoCache;
import org.welvelix.services.organization.cache.MembershipCacheKey;
import org.welvelix.services.organization.cache.OrganizationCacheHandler;
import org.welvelix.services.organization.idm.MembershipDAOImpl;
import org.welvelix.services.organization.idm.PicketLinkIDMOrganizationServiceImpl;
import org.welvelix.services.organization.idm.PicketLinkIDMService;
import org.welvelix.services.organization.idm.UserImpl;
import org.welvelix.services.organization.idm.UserProfileDAOImpl;
import org.welvelix.services.organization.idm.cache.CacheableUserHandlerImpl;
import org.welvelix.services.organization.impl.MembershipImpl;
import org.junit.Assert;

/**
 * Checks that the organization caches of users, profiles and memberships drop their entries when the stored state
 * changes, and that reads running alongside a write don't cache the state they read before it.
 */
@ConfiguredBy({
    @ConfigurationUnit(scope = ContainerScope.ROOT, path = "conf/configuration.xml"),
    @ConfigurationUnit(scope = ContainerScope.PORTAL,
                       path = "org/welvelix/services/organization/TestOrganization-configuration.xml") })
public class TestOrganizationCacheEviction extends AbstractKernelTest {

  /**
   * A group with the members of the platform - never removed by the test.
   */
  private static final String  GROUP_ID         = "/platform/users";

  // The type linked by link() with no arguments.
  private static final String  MEMBERSHIP_TYPE  = "member";

  // A second type, used where a test needs a membership other than the default one.
  private static final String  ROLE_TYPE        = "manager";

  private OrganizationService  organizationService;

  private String               userName;

  @Override
  protected void setUp() throws Exception {
    organizationService = getContainer().getComponentInstanceOfType(OrganizationService.class);

    begin();

    // a new user per test
    userName = UUID.randomUUID().toString();

    User user = organizationService.getUserHandler().createUserInstance(userName);
    user.setFirstName("First Name");
    user.setLastName("Last Name");
    user.setEmail(userName + "@test.com");

    organizationService.getUserHandler().createUser(user, true);

    restartTransaction();
  }

  @Override
  protected void tearDown() throws Exception {
    // Some tests have already removed the user; removing a missing user returns null without an
    // exception, so this still runs.
    organizationService.getUserHandler().removeUser(userName, true);

    end();
  }

  public void testUserIsEvictedBeforeItsListenersRun() throws Exception {
    assertTrue(organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY).isEnabled());

    ExoCache<String, User> userCache = cacheHandler().getUserCache();
    assertNotNull(userCache.get(userName));

    List<Object> cachedWhenNotified = new ArrayList<>();

    UserEventListener listener = new UserEventListener() {
      @Override
      public void postSetEnabled(User user) {
        if (userName.equals(user.getUserName())) {
          // the cached user must already be gone when the listeners are notified
          cachedWhenNotified.add(String.valueOf(userCache.get(userName)));
        }
      }
    };

    // Listeners stay registered on a shared handler, hence the removal in the finally block.
    organizationService.getUserHandler().addUserEventListener(listener);
    try {
      organizationService.getUserHandler().setEnabled(userName, false, true);
    } finally {
      organizationService.getUserHandler().removeUserEventListener(listener);
    }

    // List.of rejects null elements, hence the String.valueOf form; a single "null" also shows the
    // listener ran exactly once for this user.
    assertEquals(List.of("null"), cachedWhenNotified);
    assertFalse(organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY).isEnabled());
  }

  /**
   * A user written under another spelling of his name must be evicted under the name he is stored with.
   */
  public void testUserWrittenUnderAnotherSpellingIsEvictedByItsStoredName() throws Exception {
    // the store matches the spelling case-insensitively
    String typedName = userName.toUpperCase();

    // Without case-insensitive matching the typed name would find no user and the eviction under
    // the stored name would not be exercised.
    assertNotNull("The store matches names whatever their case",
                  organizationService.getUserHandler().findUserByName(typedName, UserStatus.ANY));

    assertTrue(organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY).isEnabled());

    // Written under the typed spelling; the read below, under the stored name, returns the
    // disabled user only if the entry under the stored name was dropped.
    organizationService.getUserHandler().setEnabled(typedName, false, true);

    assertFalse(organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY).isEnabled());
  }

  public void testProfileIsEvictedBeforeItsListenersRun() throws Exception {
    UserProfileHandler profileHandler = organizationService.getUserProfileHandler();

    saveProfile("first", true);

    restartTransaction();

    assertEquals("first", profileHandler.findUserProfileByName(userName).getAttribute("user.jobtitle"));

    ExoCache<String, Object> userProfileCache = cacheHandler().getUserProfileCache();
    assertNotNull(userProfileCache.get(userName));

    List<Object> cachedWhenNotified = new ArrayList<>();

    UserProfileEventListener listener = new UserProfileEventListener() {
      @Override
      public void postSave(UserProfile profile, boolean isNew) {
        if (userName.equals(profile.getUserName())) {
          // the cached profile must already be gone when the listeners are notified
          cachedWhenNotified.add(String.valueOf(userProfileCache.get(userName)));
        }
      }
    };

    // Removed in the finally block because the handler outlives the test.
    profileHandler.addUserProfileEventListener(listener);
    try {
      saveProfile("second", true);
    } finally {
      profileHandler.removeUserProfileEventListener(listener);
    }

    assertEquals(List.of("null"), cachedWhenNotified);
    assertEquals("second", profileHandler.findUserProfileByName(userName).getAttribute("user.jobtitle"));
  }

  /**
   * A profile saved without a broadcast must not be served from a copy cached again before the commit.
   */
  public void testProfileIsNotCachedAgainBeforeTheCommit() throws Exception {
    UserProfileHandler profileHandler = organizationService.getUserProfileHandler();

    saveProfile("first", true);

    restartTransaction();

    profileHandler.findUserProfileByName(userName);

    ExoCache<String, Object> userProfileCache = cacheHandler().getUserProfileCache();
    Object cachedProfile = userProfileCache.get(userName);
    assertNotNull(cachedProfile);

    saveProfile("second", false);

    // a concurrent read caches back the copy it read before the save
    userProfileCache.put(userName, cachedProfile);
    // The copy was put back after the save and before the commit, so a read after the commit
    // returns "second" only if the entry is dropped again at the commit.
    restartTransaction();

    assertEquals("second", profileHandler.findUserProfileByName(userName).getAttribute("user.jobtitle"));
  }

  /**
   * Once the user is disabled, a login under another spelling of his name must be refused.
   */
  public void testLoginUnderAnotherSpellingIsRefusedOnceTheUserIsDisabled() throws Exception {
    // UUID.toString writes its hex letters in lower case, so this spelling differs from the stored
    // name, e.g. "a1b2-…" becomes "A1B2-…".
    String typedName = userName.toUpperCase();

    assertTrue(organizationService.getUserHandler().findUserByName(typedName, UserStatus.ANY).isEnabled());

    organizationService.getUserHandler().setEnabled(userName, false, true);

    assertFalse(organizationService.getUserHandler().findUserByName(typedName, UserStatus.ANY).isEnabled());

    Assert.assertThrows(DisabledUserException.class,
                        () -> organizationService.getUserHandler().authenticate(typedName, "any"));
  }

  /**
   * Memberships read under another spelling of the user name must follow the writes.
   */
  public void testMembershipsReadUnderAnotherSpellingFollowTheWrites() throws Exception {
    MembershipHandler membershipHandler = organizationService.getMembershipHandler();

    String typedName = userName.toUpperCase();

    // Read first under the other spelling, so a later read there can't be answered from this empty
    // result.
    assertTrue(membershipHandler.findMembershipsByUser(typedName).isEmpty());

    link();
    restartTransaction();

    Collection<Membership> memberships = membershipHandler.findMembershipsByUser(typedName);
    assertEquals(1, memberships.size());

    Membership membership = memberships.iterator().next();
    assertNotNull(membershipHandler.findMembershipByUserGroupAndType(typedName, GROUP_ID, MEMBERSHIP_TYPE));

    // removed under the other spelling, the membership must be gone from every cached read
    membershipHandler.removeMembership(membership.getId().replace(userName, typedName), false);
    restartTransaction();

    assertTrue(membershipHandler.findMembershipsByUser(userName).isEmpty());
    assertTrue(membershipHandler.findMembershipsByUser(typedName).isEmpty());
    assertNull(membershipHandler.findMembershipByUserGroupAndType(typedName, GROUP_ID, MEMBERSHIP_TYPE));

    // linked again, then removed under the stored name
    link();
    restartTransaction();

    assertNotNull(membershipHandler.findMembershipByUserGroupAndType(typedName, GROUP_ID, MEMBERSHIP_TYPE));

    membershipHandler.removeMembership(membership.getId(), false);
    restartTransaction();

    assertNull(membershipHandler.findMembershipByUserGroupAndType(typedName, GROUP_ID, MEMBERSHIP_TYPE));
  }

  /**
   * A profile read under another spelling of the user name must follow the writes.
   */
  public void testProfileReadUnderAnotherSpellingFollowsTheWrites() throws Exception {
    UserProfileHandler profileHandler = organizationService.getUserProfileHandler();

    String typedName = userName.toUpperCase();

    saveProfile("first", true);
    restartTransaction();

    assertEquals("first", profileHandler.findUserProfileByName(typedName).getAttribute("user.jobtitle"));

    saveProfile("second", false);
    restartTransaction();

    assertEquals("second", profileHandler.findUserProfileByName(typedName).getAttribute("user.jobtitle"));
  }

  /**
   * The DAO caches profiles too: a read under another spelling must keep it up to date as well.
   */
  public void testProfileGotUnderAnotherSpellingFollowsTheWrites() throws Exception {
    // The cast reaches getProfile, a read path of the DAO separate from findUserProfileByName.
    UserProfileDAOImpl profileHandler = (UserProfileDAOImpl) organizationService.getUserProfileHandler();

    String typedName = userName.toUpperCase();

    saveProfile("first", true);
    restartTransaction();

    assertEquals("first", profileHandler.getProfile(typedName).getAttribute("user.jobtitle"));

    saveProfile("second", false);
    restartTransaction();

    assertEquals("second", profileHandler.getProfile(typedName).getAttribute("user.jobtitle"));
  }

  /**
   * The cached user, profile and memberships must be gone when the listeners of the removal run.
   */
  public void testRemovedUserIsEvictedBeforeItsListenersRun() throws Exception {
    link();
    restartTransaction();

    assertNotNull(organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY));
    assertEquals(1, organizationService.getMembershipHandler().findMembershipsByUser(userName).size());

    ExoCache<String, User> userCache = cacheHandler().getUserCache();
    ExoCache<MembershipCacheKey, Object> membershipCache = cacheHandler().getMembershipCache();
    // Reading the profile fills the profile cache, which the assertions below rely on.
    organizationService.getUserProfileHandler().findUserProfileByName(userName);
    ExoCache<String, Object> userProfileCache = cacheHandler().getUserProfileCache();
    assertNotNull(userCache.get(userName));
    assertNotNull(userProfileCache.get(userName));

    // This membership is put in the cache by hand and never stored, so its entry can be gone at
    // postDelete only if the removal evicts by the user and not just the memberships it finds in
    // the store.
    MembershipImpl cachedMembership = new MembershipImpl();
    cachedMembership.setUserName(userName);
    cachedMembership.setGroupId("/organization");
    cachedMembership.setMembershipType(ROLE_TYPE);

    MembershipCacheKey membershipKey = new MembershipCacheKey(cachedMembership);
    membershipCache.put(membershipKey, cachedMembership);

    List<Object> cachedWhenNotified = new ArrayList<>();

    UserEventListener listener = new UserEventListener() {
      @Override
      public void postDelete(User user) {
        if (userName.equals(user.getUserName())) {
          // neither the user, nor his profile, nor his memberships may still be cached
          cachedWhenNotified.add(String.valueOf(userCache.get(userName)));
          cachedWhenNotified.add(String.valueOf(userProfileCache.get(userName)));
          cachedWhenNotified.add(String.valueOf(membershipCache.get(membershipKey)));
        }
      }
    };

    organizationService.getUserHandler().addUserEventListener(listener);
    try {
      organizationService.getUserHandler().removeUser(userName, true);
    } finally {
      organizationService.getUserHandler().removeUserEventListener(listener);
    }

    assertEquals(List.of("null", "null", "null"), cachedWhenNotified);
  }

  public void testMembershipListIsEvictedBeforeItsListenersRun() throws Exception {
    MembershipHandler membershipHandler = organizationService.getMembershipHandler();

    assertTrue(membershipHandler.findMembershipsByUser(userName).isEmpty());

    ExoCache<MembershipCacheKey, Object> membershipCache = cacheHandler().getMembershipCache();

    // the empty list read above is cached
    MembershipCacheKey listKey = new MembershipCacheKey(userName, null, null);
    assertNotNull(membershipCache.get(listKey));

    List<Object> cachedWhenNotified = new ArrayList<>();

    MembershipEventListener listener = new MembershipEventListener() {
      @Override
      public void postSave(Membership membership, boolean isNew) {
        if (userName.equals(membership.getUserName())) {
          // the cached list must already be gone when the listeners are notified
          cachedWhenNotified.add(String.valueOf(membershipCache.get(listKey)));
        }
      }
    };

    membershipHandler.addMembershipEventListener(listener);
    try {
      link();
    } finally {
      membershipHandler.removeMembershipEventListener(listener);
    }

    assertEquals(List.of("null"), cachedWhenNotified);

    assertEquals(1, membershipHandler.findMembershipsByUser(userName).size());
  }

  /**
   * A user removed without a broadcast must not stay cached, nor his profile, from copies put back before the commit.
   */
  public void testRemovedUserIsNotCachedAgainBeforeTheCommit() throws Exception {
    organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY);
    organizationService.getUserProfileHandler().findUserProfileByName(userName);

    ExoCache<String, Object> userCache = cacheHandler().getUserCache();
    ExoCache<String, Object> userProfileCache = cacheHandler().getUserProfileCache();
    Object cachedUser = userCache.get(userName);
    Object cachedProfile = userProfileCache.get(userName);
    assertNotNull(cachedUser);
    assertNotNull(cachedProfile);

    organizationService.getUserHandler().removeUser(userName, false);

    // a concurrent read caches back the copies it read before the removal
    userCache.put(userName, cachedUser);
    userProfileCache.put(userName, cachedProfile);

    // The copies were put back after the removal and before the commit, so both caches must be
    // empty only once the commit has evicted them again.
    restartTransaction();

    assertNull(userCache.get(userName));
    assertNull(userProfileCache.get(userName));
  }

  /**
   * A link refused by a listener must still evict the cached list of the user's memberships.
   */
  public void testFailedLinkEvictsTheMembershipList() throws Exception {
    MembershipHandler membershipHandler = organizationService.getMembershipHandler();

    assertTrue(membershipHandler.findMembershipsByUser(userName).isEmpty());

    // A key with the user name and a null group and type stands for the user's whole membership
    // list, as read by findMembershipsByUser.
    MembershipCacheKey listKey = new MembershipCacheKey(userName, null, null);
    assertNotNull(cacheHandler().getMembershipCache().get(listKey));

    MembershipEventListener listener = new MembershipEventListener() {
      @Override
      public void preSave(Membership membership, boolean isNew) {
        // The save is refused before it is stored, so any eviction seen afterwards cannot come
        // from a stored membership.
        throw new IllegalStateException("refused");
      }
    };

    membershipHandler.addMembershipEventListener(listener);
    try {
      link();
      // fail throws an AssertionFailedError, not an IllegalStateException, so the catch below
      // doesn't swallow it.
      fail("The listener refuses the link");
    } catch (IllegalStateException e) {
      // expected
    } finally {
      membershipHandler.removeMembershipEventListener(listener);
    }

    // The list must be evicted even though the link never happened.
    assertNull(cacheHandler().getMembershipCache().get(listKey));
  }

  /**
   * A membership removed without a broadcast must not be served from a list cached again before the commit.
   */
  public void testRevokedMembershipIsNotCachedAgainBeforeTheCommit() throws Exception {
    MembershipHandler membershipHandler = organizationService.getMembershipHandler();

    link();
    restartTransaction();

    Collection<Membership> memberships = membershipHandler.findMembershipsByUser(userName);
    assertEquals(1, memberships.size());

    membershipHandler.removeMembership(memberships.iterator().next().getId(), false);

    // a concurrent read caches back the list it read before the removal
    ExoCache<MembershipCacheKey, Object> membershipCache = cacheHandler().getMembershipCache();
    membershipCache.put(new MembershipCacheKey(userName, null, null), memberships);

    // The list holding the removed membership was cached after the removal; after the commit the
    // read must come from the store.
    restartTransaction();

    assertTrue(membershipHandler.findMembershipsByUser(userName).isEmpty());
  }

  /**
   * A user load still running while the user is written must not cache what it read before the write.
   */
  public void testUserLoadInFlightDoesNotCacheWhatItReadBeforeTheWrite() throws Exception {
    User stale = organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY);

    ExoCache<String, User> userCache = cacheHandler().getUserCache();
    // Removed so the blocked load misses the cache and actually runs its loader.
    userCache.remove(userName);

    assertLoadInFlightIsNotCached(organizationService.getUserHandler(),
                                  "futureUserCache",
                                  userCache,
                                  userName,
                                  stale,
                                  () -> organizationService.getUserHandler().setEnabled(userName, false, false));
  }

  /**
   * A load of a user's memberships still running while one of them is revoked must not cache what it read before.
   */
  public void testMembershipLoadInFlightDoesNotCacheWhatItReadBeforeTheWrite() throws Exception {
    MembershipHandler membershipHandler = organizationService.getMembershipHandler();

    link();
    restartTransaction();

    Collection<Membership> stale = membershipHandler.findMembershipsByUser(userName);
    assertEquals(1, stale.size());

    MembershipCacheKey listKey = new MembershipCacheKey(userName, null, null);
    ExoCache<MembershipCacheKey, Object> membershipCache = cacheHandler().getMembershipCache();
    // Removed so the blocked load misses the list entry and runs its loader.
    membershipCache.remove(listKey);

    assertLoadInFlightIsNotCached(membershipHandler,
                                  "futureMembershipCache",
                                  membershipCache,
                                  listKey,
                                  stale,
                                  () -> membershipHandler.removeMembership(stale.iterator().next().getId(), false));
  }

  /**
   * The entry of a membership read by key is evicted when that membership is revoked: a read in flight during the
   * revocation must not cache the membership back.
   */
  public void testMembershipByKeyLoadInFlightDoesNotCacheWhatItReadBeforeTheWrite() throws Exception {
    MembershipHandler membershipHandler = organizationService.getMembershipHandler();

    link();
    restartTransaction();

    Membership stale = membershipHandler.findMembershipByUserGroupAndType(userName, GROUP_ID, MEMBERSHIP_TYPE);
    assertNotNull(stale);

    ExoCache<MembershipCacheKey, Object> membershipCache = cacheHandler().getMembershipCache();
    MembershipCacheKey key = new MembershipCacheKey(stale);
    // Removed so the blocked load misses the by-key entry and runs its loader.
    membershipCache.remove(key);

    assertLoadInFlightIsNotCached(membershipHandler,
                                  "futureMembershipCache",
                                  membershipCache,
                                  key,
                                  stale,
                                  () -> membershipHandler.removeMembership(stale.getId(), false));
  }

  /**
   * A profile load still running while the profile is saved must not cache what it read before the save.
   */
  public void testProfileLoadInFlightDoesNotCacheWhatItReadBeforeTheWrite() throws Exception {
    saveProfile("first", true);
    restartTransaction();

    Object stale = organizationService.getUserProfileHandler().findUserProfileByName(userName);

    ExoCache<String, Object> userProfileCache = cacheHandler().getUserProfileCache();
    // Removed so the blocked load misses the cache and runs its loader.
    userProfileCache.remove(userName);

    assertLoadInFlightIsNotCached(organizationService.getUserProfileHandler(),
                                  "futureUserProfile",
                                  userProfileCache,
                                  userName,
                                  stale,
                                  () -> saveProfile("second", false));
  }

  /**
   * A save refused by a listener must still evict the cached list of the user's memberships.
   */
  public void testFailedSaveEvictsTheMembershipList() throws Exception {
    MembershipHandler membershipHandler = organizationService.getMembershipHandler();

    assertTrue(membershipHandler.findMembershipsByUser(userName).isEmpty());

    MembershipCacheKey listKey = new MembershipCacheKey(userName, null, null);
    assertNotNull(cacheHandler().getMembershipCache().get(listKey));

    MembershipImpl membership = new MembershipImpl();
    membership.setUserName(userName);
    membership.setGroupId(GROUP_ID);
    membership.setMembershipType(MEMBERSHIP_TYPE);

    MembershipEventListener listener = new MembershipEventListener() {
      @Override
      public void preSave(Membership saved, boolean isNew) {
        throw new IllegalStateException("refused");
      }
    };

    membershipHandler.addMembershipEventListener(listener);
    try {
      ((MembershipDAOImpl) membershipHandler).saveMembership(membership, true);
      // fail throws an AssertionFailedError, which the catch below doesn't swallow.
      fail("The listener refuses the save");
    } catch (IllegalStateException e) {
      // expected
    } finally {
      membershipHandler.removeMembershipEventListener(listener);
    }

    // The list must be evicted even though the save never happened.
    assertNull(cacheHandler().getMembershipCache().get(listKey));
  }

  /**
   * Holds a load of the handler's future cache in flight while the write runs, then checks the load hands back what it
   * read without caching it.
   */
  private <K extends Serializable, V> void assertLoadInFlightIsNotCached(Object handler,
                                                                         String fieldName,
                                                                         ExoCache<K, V> cache,
                                                                         K key,
                                                                         V stale,
                                                                         Write write) throws Exception {
    // The field may be declared in a superclass of the handler's runtime class, hence the lookup
    // up the class chain.
    Field field = futureField(handler.getClass(), fieldName);
    Object original = field.get(handler);

    CountDownLatch loading = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);

    // The loader ignores its context and key and returns the given stale value, so the only thing
    // under test is whether that value lands in the cache.
    FutureExoCache<K, V, Object> blocked = new FutureExoCache<>((context, k) -> {
      loading.countDown();
      // a bounded wait, a stuck test would hang its thread otherwise
      release.await(10, TimeUnit.SECONDS);
      return stale;
    }, cache);

    // The handler's write has to reach the same FutureExoCache that holds the load in flight, so
    // the blocked one replaces the handler's own for the length of the check.
    field.set(handler, blocked);

    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      // A null context is enough because this loader never reads it.
      Future<V> load = executor.submit(() -> blocked.get(null, key));

      // The write must start only once the loader is running; without this wait the write could
      // run before the load, and the check would pass without a load ever being in flight.
      assertTrue(loading.await(10, TimeUnit.SECONDS));

      // The write runs while the loader is still parked on release, so anything it evicts or marks
      // happens during the load.
      write.run();

      release.countDown();

      // The load still hands its caller what it read; only the caching of that value is expected
      // to be refused.
      assertSame(stale, load.get(10, TimeUnit.SECONDS));

      // The loader returned the pre-write value, so any entry here would be stale.
      assertNull(cache.get(key));
    } finally {
      // Counting down again is harmless once the count is zero, and it frees a parked loader when
      // an assertion above failed before the first countDown.
      release.countDown();
      // Interrupts the loader thread so a failed check doesn't leave it waiting past the test.
      executor.shutdownNow();
      // The handler is a container component shared by every test, so its own future cache has to
      // come back even when the check fails.
      field.set(handler, original);
    }
  }

  // Walks from the given class up to Object and returns the first declared field of that name,
  // made accessible; throws NoSuchFieldException with the name when no class in the chain declares
  // it.
  private static Field futureField(Class<?> type, String name) throws NoSuchFieldException {
    Class<?> current = type;
    while (current != null) {
      try {
        Field field = current.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        current = current.getSuperclass();
      }
    }

    throw new NoSuchFieldException(name);
  }

  /**
   * Disabling a user already disabled must still evict a cached copy that is enabled.
   */
  public void testDisablingADisabledUserEvictsACopyStillEnabled() throws Exception {
    // After this the user is already disabled, so the second setEnabled below changes nothing in
    // the store.
    organizationService.getUserHandler().setEnabled(userName, false, true);

    restartTransaction();

    User disabled = organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY);
    assertFalse(disabled.isEnabled());

    // a stale copy of the user, still enabled, in the cache
    UserImpl staleCopy = (UserImpl) ((ExtendedCloneable) disabled).clone();
    // Set on the clone, so the disabled instance read from the handler keeps its state.
    staleCopy.setEnabled(true);
    cacheHandler().getUserCache().put(userName, staleCopy);

    // disabling the user again must drop the stale copy
    organizationService.getUserHandler().setEnabled(userName, false, true);

    assertFalse(organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY).isEnabled());
  }

  /**
   * Linking a membership already stored must evict a cached list of the user's memberships that misses it.
   */
  public void testLinkingAnExistingMembershipEvictsAListThatMissesIt() throws Exception {
    link(ROLE_TYPE);
    restartTransaction();

    MembershipHandler membershipHandler = organizationService.getMembershipHandler();

    assertEquals(1, membershipHandler.findMembershipsByUser(userName).size());

    // a cached list of the user that misses the membership
    MembershipCacheKey listKey = new MembershipCacheKey(userName, null, null);
    // The membership is already stored, so the link below changes nothing in the store and the
    // empty list can only go by eviction.
    cacheHandler().getMembershipCache().put(listKey, new ArrayList<>());

    // linking a membership already there must still evict what misses it
    link(ROLE_TYPE);

    assertEquals(1, membershipHandler.findMembershipsByUser(userName).size());
  }

  /**
   * Saving a membership already stored must evict a cached list of the user's memberships that misses it.
   */
  public void testSavingAnExistingMembershipEvictsAListThatMissesIt() throws Exception {
    link(ROLE_TYPE);
    restartTransaction();

    MembershipHandler membershipHandler = organizationService.getMembershipHandler();

    Membership membership = membershipHandler.findMembershipsByUser(userName).iterator().next();

    // a cached list of the user that misses the membership
    MembershipCacheKey listKey = new MembershipCacheKey(userName, null, null);
    // The save below rewrites a membership already stored, so the empty list can only go by
    // eviction.
    cacheHandler().getMembershipCache().put(listKey, new ArrayList<>());

    ((MembershipDAOImpl) membershipHandler).saveMembership(membership, false);

    assertEquals(1, membershipHandler.findMembershipsByUser(userName).size());
  }

  /**
   * The memberships removed with their user must be evicted under the user's stored name.
   */
  public void testTheMembershipsRemovedWithTheirUserCarryTheStoredName() throws Exception {
    link(ROLE_TYPE);
    restartTransaction();

    PicketLinkIDMOrganizationServiceImpl idmOrganizationService =
                                                                getContainer().getComponentInstanceOfType(PicketLinkIDMOrganizationServiceImpl.class);
    PicketLinkIDMService idmService = getContainer().getComponentInstanceOfType(PicketLinkIDMService.class);

    List<Boolean> storedNames = new ArrayList<>();

    // A fresh DAO built on the container's services, overriding the hook to record the
    // storedUserName flag of each eviction; the container's own membership handler stays
    // untouched.
    MembershipDAOImpl membershipDAO = new MembershipDAOImpl(idmOrganizationService, idmService) {
      protected void onMembershipWritten(Membership membership, boolean storedUserName) {
        storedNames.add(storedUserName);
      }
    };

    membershipDAO.removeMembershipByUser(userName, false);

    // At least two evictions are expected; the exact count isn't fixed here.
    assertTrue("The removed role and the user's list are evicted", storedNames.size() >= 2);

    // every eviction must carry the stored name of the user
    assertFalse("The hook resolves no user per removed membership", storedNames.contains(Boolean.FALSE));
  }

  /**
   * A user read under another spelling of his name drops its cache entry with a local removal only.
   */
  public void testAUserReadUnderAnotherSpellingDropsItsEntryOnThisNodeOnly() throws Exception {
    CacheableUserHandlerImpl userHandler = (CacheableUserHandlerImpl) organizationService.getUserHandler();

    // Looked up on CacheableUserHandlerImpl itself, so the field has to be declared there and not
    // in a superclass.
    Field userCacheField = CacheableUserHandlerImpl.class.getDeclaredField("userCache");
    userCacheField.setAccessible(true);

    @SuppressWarnings("unchecked")
    ExoCache<String, User> userCache = (ExoCache<String, User>) userCacheField.get(userHandler);

    List<String> removals = new ArrayList<>();
    // Records the name of every method starting with "remove", whatever its overload, and forwards
    // every call unchanged to the real cache.
    @SuppressWarnings("unchecked")
    ExoCache<String, User> recordingCache =
                                          (ExoCache<String, User>) Proxy.newProxyInstance(getClass().getClassLoader(),
                                                                                           new Class<?>[] { ExoCache.class },
                                                                                           (proxy, method, args) -> {
                                                                                             if (method.getName()
                                                                                                       .startsWith("remove")) {
                                                                                               removals.add(method.getName());
                                                                                             }
                                                                                             return method.invoke(userCache,
                                                                                                                  args);
                                                                                           });

    // Only the handler's own field is swapped, and it is restored in the finally block so later
    // tests get the real cache back.
    userCacheField.set(userHandler, recordingCache);
    try {
      assertNotNull(userHandler.findUserByName(userName.toUpperCase(), UserStatus.ANY));
    } finally {
      userCacheField.set(userHandler, userCache);
    }

    // Exactly one removal, and it is removeLocal: the read under the other spelling must not
    // trigger any other kind of remove.
    assertEquals(List.of("removeLocal"), removals);
  }

  /**
   * Revoking a membership already gone must still evict a cached list that holds it.
   */
  public void testRevokingAGoneMembershipEvictsAListThatStillHoldsIt() throws Exception {
    link(ROLE_TYPE);
    restartTransaction();

    MembershipHandler membershipHandler = organizationService.getMembershipHandler();

    Collection<Membership> memberships = membershipHandler.findMembershipsByUser(userName);
    assertEquals(1, memberships.size());

    Membership membership = memberships.iterator().next();
    membershipHandler.removeMembership(membership.getId(), false);

    // a stale list of the user, still holding the removed membership
    restartTransaction();
    // A copy of the list read before the removal, still holding the membership.
    cacheHandler().getMembershipCache().put(new MembershipCacheKey(userName, null, null), new ArrayList<>(memberships));

    // a second removal finds the membership already gone, yet must evict the stale list
    assertNull(membershipHandler.removeMembership(membership.getId(), false));

    assertTrue(membershipHandler.findMembershipsByUser(userName).isEmpty());
  }

  /**
   * Removing a profile already gone must still evict a copy of it left in the cache.
   */
  public void testRemovingAMissingProfileEvictsACopyStillCached() throws Exception {
    saveProfile("first", false);
    restartTransaction();

    UserProfileHandler profileHandler = organizationService.getUserProfileHandler();

    UserProfile profile = profileHandler.findUserProfileByName(userName);
    assertNotNull(profile);

    profileHandler.removeUserProfile(userName, false);
    restartTransaction();

    // a stale copy of the removed profile in the cache
    cacheHandler().getUserProfileCache().put(userName, profile);

    // The second removal returns null, as there is no profile left to remove.
    assertNull(profileHandler.removeUserProfile(userName, false));

    assertNull(profileHandler.findUserProfileByName(userName));
  }

  /**
   * Removing a user's memberships must evict both his cached list and the memberships cached by key.
   */
  public void testRemovingTheMembershipsOfAUserEvictsItsAssociations() throws Exception {
    link();
    restartTransaction();

    MembershipHandler membershipHandler = organizationService.getMembershipHandler();

    // both entries are cached: the user's list and the membership read by key
    assertEquals(1, membershipHandler.findMembershipsByUser(userName).size());
    assertNotNull(membershipHandler.findMembershipByUserGroupAndType(userName, GROUP_ID, MEMBERSHIP_TYPE));

    membershipHandler.removeMembershipByUser(userName, false);

    assertTrue(membershipHandler.findMembershipsByUser(userName).isEmpty());

    assertNull(membershipHandler.findMembershipByUserGroupAndType(userName, GROUP_ID, MEMBERSHIP_TYPE));
  }

  /**
   * Removing the memberships of a user who holds none must still evict a stale cached list.
   */
  public void testRemovingTheMembershipsOfAUserWithNoneEvictsAStaleList() throws Exception {
    MembershipHandler membershipHandler = organizationService.getMembershipHandler();

    assertTrue(membershipHandler.findMembershipsByUser(userName).isEmpty());

    // a stale list holding a membership the user doesn't have
    MembershipImpl stale = new MembershipImpl();
    stale.setUserName(userName);
    stale.setGroupId(GROUP_ID);
    stale.setMembershipType(ROLE_TYPE);

    // ROLE_TYPE was never linked for this user, so the store holds no membership and the list can
    // only go by eviction.
    cacheHandler().getMembershipCache().put(new MembershipCacheKey(userName, null, null), new ArrayList<>(List.of(stale)));

    membershipHandler.removeMembershipByUser(userName, false);

    assertTrue(membershipHandler.findMembershipsByUser(userName).isEmpty());
  }

  /**
   * Removing a user that doesn't exist must still evict his cached memberships.
   */
  public void testRemovingAMissingUserEvictsItsCachedMemberships() throws Exception {
    // A fresh random name, never created as a user.
    String missingUser = UUID.randomUUID().toString();

    MembershipCacheKey listKey = new MembershipCacheKey(missingUser, null, null);
    cacheHandler().getMembershipCache().put(listKey, new ArrayList<>());

    // A user that doesn't exist is removed without an exception and null comes back.
    assertNull(organizationService.getUserHandler().removeUser(missingUser, false));

    assertNull(cacheHandler().getMembershipCache().get(listKey));
  }

  private void saveProfile(String jobTitle, boolean broadcast) throws Exception {
    UserProfile profile = organizationService.getUserProfileHandler().createUserProfileInstance(userName);
    profile.setAttribute("user.jobtitle", jobTitle);

    organizationService.getUserProfileHandler().saveUserProfile(profile, broadcast);
  }

  private void link() throws Exception {
    link(MEMBERSHIP_TYPE);
  }

  private void link(String membershipType) throws Exception {
    // Both the group and the membership type must exist in the configured store; the asserts below
    // stop the test otherwise.
    Group group = organizationService.getGroupHandler().findGroupById(GROUP_ID);
    MembershipType type = organizationService.getMembershipTypeHandler().findMembershipType(membershipType);
    assertNotNull(group);
    assertNotNull(type);

    // UserStatus.ANY lets a disabled user be linked too.
    User user = organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY);

    // Broadcast is on, so the membership listeners run; the listener tests depend on it.
    organizationService.getMembershipHandler().linkMembership(user, group, type, true);
  }

  // Looked up on every call instead of being kept in a field.
  private OrganizationCacheHandler cacheHandler() {
    return getContainer().getComponentInstanceOfType(OrganizationCacheHandler.class);
  }

  // Like Runnable but allowed to throw checked exceptions, so the writes can call handler methods
  // that declare Exception.
  @FunctionalInterface
  private interface Write {
    void run() throws Exception;
  }

}
