/*
 * Keeps user profiles as identity-store attributes and caches what it reads. Each public entry
 * point first maps the given name through getStoredUserName, so cache keys and store keys are
 * always stored names. Reads go through futureUserProfile, which calls loadProfile on a miss and
 * caches NO_PROFILE when there is no profile. Save and remove first evict the cache entry through
 * orgService, then read the store directly, change the attributes and, when broadcast is set,
 * notify the listeners. Attribute names in UserDAOImpl.USER_ATTRIBUTES count as user fields and
 * never enter a profile.
 */
package org.welvelix.services.organization.idm;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.picketlink.idm.api.Attribute;
import org.picketlink.idm.api.AttributesManager;
import org.picketlink.idm.impl.api.SimpleAttribute;
import org.welvelix.commons.cache.future.FutureExoCache;
import org.welvelix.services.organization.UserProfile;
import org.welvelix.services.organization.UserProfileEventListener;
import org.welvelix.services.organization.UserProfileHandler;
import org.welvelix.services.organization.impl.UserProfileImpl;

/**
 * Reads and writes the profiles, kept as the attributes of the user other than his own fields, and caches them
 * under the stored user name.
 */
public class UserProfileDAOImpl implements UserProfileHandler {

  // cached for a user with no profile, as the cache holds no null
  private static final Object NO_PROFILE = new Object();

  /**
   * Supplies the profile cache and the evict wrapper that runs cache removals.
   */
  private final PicketLinkIDMOrganizationServiceImpl orgService;

  private final PicketLinkIDMService idmService;

  /**
   * Copy-on-write, so listeners can be added or removed while a save or remove is looping over a
   * snapshot.
   */
  private final List<UserProfileEventListener> listeners = new CopyOnWriteArrayList<>();

  private FutureExoCache<String, Object, UserProfileDAOImpl> futureUserProfile;

  public UserProfileDAOImpl(PicketLinkIDMOrganizationServiceImpl orgService, PicketLinkIDMService idmService) {
    this.orgService = orgService;
    this.idmService = idmService;
    // On a miss the loader gets the DAO passed to get and the stored name, and maps a null result
    // to the sentinel.
    futureUserProfile = new FutureExoCache<>((dao, userName) -> {
      UserProfile profile = dao.loadProfile(userName);
      return profile == null ? NO_PROFILE : profile;
    }, orgService.getCacheHandler().getUserProfileCache());
  }

  @Override
  public UserProfile createUserProfileInstance(String userName) {
    return new UserProfileImpl(userName);
  }

  @Override
  public void saveUserProfile(UserProfile profile, boolean broadcast) throws Exception {
    String userName = idmService.getStoredUserName(profile.getUserName());
    // Evicted before the store changes, so the next getProfile reloads instead of returning the
    // old attributes.
    onProfileWritten(userName);
    // Read from the store, not the cache. For example, a user whose store holds only firstName and
    // email gives null here, so listeners see isNew true.
    boolean isNew = loadProfile(userName) == null;
    // Each profile entry becomes one SimpleAttribute with the same key and value; an empty profile
    // gives an empty array.
    attributes().updateAttributes(userName,
                                  profile.getAttributes()
                                         .entrySet()
                                         .stream()
                                         .map(entry -> new SimpleAttribute(entry.getKey(), entry.getValue()))
                                         .toArray(Attribute[]::new));
    if (broadcast) {
      for (UserProfileEventListener listener : listeners) {
        // Listeners get the caller's profile object, whose user name may differ from the stored
        // name.
        listener.postSave(profile, isNew);
      }
    }
  }

  @Override
  public UserProfile findUserProfileByName(String userName) throws Exception {
    return getProfile(userName);
  }

  public UserProfile getProfile(String userName) throws Exception {
    Object profile = futureUserProfile.get(this, idmService.getStoredUserName(userName));
    // Turns the cached sentinel back into null for callers.
    return profile == NO_PROFILE ? null : (UserProfile) profile;
  }

  @Override
  public UserProfile removeUserProfile(String userName, boolean broadcast) throws Exception {
    String storedName = idmService.getStoredUserName(userName);
    // also when there is no profile left: a stale copy may still be cached
    onProfileWritten(storedName);
    // Loaded from the store to learn which keys to delete and to return what was removed.
    UserProfile profile = loadProfile(storedName);
    if (profile == null) {
      // No profile means nothing is deleted and no listener is called.
      return null;
    }
    // Only the profile's own keys are deleted, so the user's own fields stay in the store.
    attributes().removeAttributes(storedName, profile.getAttributes().keySet().toArray(String[]::new));
    if (broadcast) {
      for (UserProfileEventListener listener : listeners) {
        listener.postDelete(profile);
      }
    }
    return profile;
  }

  @Override
  public void addUserProfileEventListener(UserProfileEventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeUserProfileEventListener(UserProfileEventListener listener) {
    listeners.remove(listener);
  }

  private void onProfileWritten(String storedName) {
    orgService.evict(() -> futureUserProfile.remove(storedName));
  }

  // Reads the store: null when the user has no attribute beside his own fields.
  private UserProfile loadProfile(String storedName) throws Exception {
    // Built under the stored name, so the loaded profile reports that name even if the caller used
    // another spelling.
    UserProfile profile = new UserProfileImpl(storedName);
    for (Map.Entry<String, Attribute> attribute : attributes().getAttributes(storedName).entrySet()) {
      if (!UserDAOImpl.USER_ATTRIBUTES.contains(attribute.getKey())) {
        // The cast expects string values; any other value type fails with ClassCastException.
        profile.setAttribute(attribute.getKey(), (String) attribute.getValue().getValue());
      }
    }
    // Only user fields, for example just firstName and lastName, leave the map empty and give
    // null.
    return profile.getAttributes().isEmpty() ? null : profile;
  }

  private AttributesManager attributes() throws Exception {
    // The session is fetched again on each call, not held in a field.
    return idmService.getIdentitySession().getAttributesManager();
  }
}
