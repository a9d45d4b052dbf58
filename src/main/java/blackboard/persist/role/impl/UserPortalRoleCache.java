/*
 * Keeps each user's primary role and secondary role list in one named SimpleCache, under keys
 * built from a prefix plus the user's external id string. The loader checks here first and stores
 * its result after a database load. The persister calls flushAll after any role is saved or
 * deleted, so no cached entry outlives a role change.
 */
package blackboard.persist.role.impl;

import blackboard.base.BbList;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.cache.SimpleCache;

import java.util.List;

public final class UserPortalRoleCache extends SimpleCache
{
  private static final UserPortalRoleCache INSTANCE = new UserPortalRoleCache();
  private static final String PRIMARYROLE_PREFIX = "primaryRole:";
  private static final String SECONDARYROLE_PREFIX = "secondaryRole:";
  public static final String CACHE_NAME = "userPortalRoleCache";

  private UserPortalRoleCache()
  {
    super(CACHE_NAME);
  }

  public static UserPortalRoleCache getInstance()
  {
    return INSTANCE;
  }

  public PortalRole getPrimaryRoleByUserId(Id userId)
  {
    return (PortalRole)getCache().get(CACHE_NAME, PRIMARYROLE_PREFIX + userId.getExternalString());
  }

  public void putPrimaryRoleByUserId(Id userId, PortalRole portalRole)
  {
    getCache().put(CACHE_NAME, PRIMARYROLE_PREFIX + userId.getExternalString(), portalRole);
  }

  public BbList<PortalRole> getSecondaryRoleByUserId(Id userId)
  {
    String key = SECONDARYROLE_PREFIX + userId.getExternalString();
    
    List<PortalRole> result = (List<PortalRole>)getCache().get(CACHE_NAME, key);
    if(result == null)
      return null;
    
    // Hands back a new BbList built from the cached list rather than the cached object, because
    // loadAllByUserId appends the primary role to the list it receives.
    return new BbList<PortalRole>(result);
  }

  public void putSecondaryRoleByUserId(Id userId, BbList<PortalRole> portalRoles)
  {
    getCache().put(CACHE_NAME, SECONDARYROLE_PREFIX + userId.getExternalString(), portalRoles);
  }

  public void flushAll()
  {
    getCache().flushAll(CACHE_NAME);
  }

  /**
   * Drops both keys for one user, leaving every other user's entries in place.
   */
  public void flushEntry(Id userId)
  {
    String id = userId.getExternalString();
    getCache().flush(CACHE_NAME, SECONDARYROLE_PREFIX + id);
    getCache().flush(CACHE_NAME, PRIMARYROLE_PREFIX + id);
  }
}
