package org.welvelix.services.organization.cache;

import org.welvelix.services.cache.ExoCache;
import org.welvelix.services.cache.MapExoCache;

/**
 * Holds the caches of users, user profiles and memberships. The getters are generic so that callers may see the
 * values under the type they read them with.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class OrganizationCacheHandler {

  private final ExoCache userCache = new MapExoCache<>();

  private final ExoCache userProfileCache = new MapExoCache<>();

  private final ExoCache membershipCache = new MapExoCache<>();

  public <V> ExoCache<String, V> getUserCache() {
    return userCache;
  }

  public <V> ExoCache<String, V> getUserProfileCache() {
    return userProfileCache;
  }

  public <V> ExoCache<MembershipCacheKey, V> getMembershipCache() {
    return membershipCache;
  }
}
