/*
 * Caches an Entitlements object for each role in one named cache region, keyed by a prefix for the
 * role type followed by the role value. One instance is created when the class loads and is shared
 * by all callers. The entitlement loader reads from it before querying the database and stores
 * what it loads. The course-role persister flushes a role's entry after each write or delete, and
 * flushes the whole region if that fails.
 */
package blackboard.platform.security.persist.impl;

import blackboard.persist.CacheEh;
import blackboard.persist.cache.SimpleCache;
import blackboard.platform.security.Entitlements;

/**
 * This Cache class stores a cached list of entitlements corresponding
 * to each role.
 */

public class EntitlementCache extends SimpleCache
{
  /**
   * Every get, put and flush passes this region name, so all entries share one region and
   * flushAllEntitlements clears them all together.
   */
  public static final String CACHE_NAME = "entitlementCache";

  private final static EntitlementCache entitlementCache = new EntitlementCache();

  //supported types to this API.
  public static final String TYPE_COURSE_ROLE = "courseRole";
  public static final String TYPE_GROUP_ROLE = "groupRole";
  public static final String TYPE_SYSTEM_ROLE = "systemRole";
  public static final String TYPE_CALIPER_ROLE = "caliperRole";

  //Key prefixes of the cache entries for each type.
  private static final String COURSE_ROLE_KEY_PREFIX = "entitlment:course_role:";
  private static final String GROUP_ROLE_KEY_PREFIX = "entitlment:group_role:";
  private static final String SYSTEM_ROLE_KEY_PREFIX = "entitlment:system_role:";
  /**
   * Caliper entries are keyed by the external string of a role Id, because the loader resolves the
   * caliper type only by Id.
   */
  private static final String CALIPER_ROLE_ID_KEY_PREFIX = "entitlment:clp_role_pk1:";

  /**
   * Private constructor
   */
  private EntitlementCache()
  {
    super(EntitlementCache.CACHE_NAME);
  }

  /**
   * Returns the reference to the Singleton.
   */
  public final static EntitlementCache getInstance()
  {
    return entitlementCache;
  }
    
  public Entitlements getCourseRoleEntitlements(String sRoleVal)
  {
    return (Entitlements)this.getCache().get(CACHE_NAME, COURSE_ROLE_KEY_PREFIX + sRoleVal);
  }
    
  public Entitlements getGroupRoleEntitlements(String sRoleVal)
  {
    return (Entitlements)this.getCache().get(CACHE_NAME, GROUP_ROLE_KEY_PREFIX + sRoleVal);
  }
    
  public Entitlements getSystemRoleEntitlements(String sRoleVal)
  {
    return (Entitlements)this.getCache().get(CACHE_NAME, SYSTEM_ROLE_KEY_PREFIX + sRoleVal);
  }  
  
  public Entitlements getCaliperRoleEntitlements(String sRoleVal)
  {
    return (Entitlements)this.getCache().get(CACHE_NAME, CALIPER_ROLE_ID_KEY_PREFIX + sRoleVal);
  }  
     
  public Entitlements getEntitlementsByTypeAndRole(String type, String sRoleVal)
  {
    // Types are compared without regard to case, so "COURSEROLE" reads the course-role entry. An
    // unknown type returns null, which the loader treats as a cache miss.
    if(type.equalsIgnoreCase(TYPE_COURSE_ROLE)) return getCourseRoleEntitlements(sRoleVal);
    else if(type.equalsIgnoreCase(TYPE_GROUP_ROLE)) return getGroupRoleEntitlements(sRoleVal);
    else if(type.equalsIgnoreCase(TYPE_SYSTEM_ROLE)) return getSystemRoleEntitlements(sRoleVal);
    else if(type.equalsIgnoreCase(TYPE_CALIPER_ROLE)) return getCaliperRoleEntitlements(sRoleVal);
    
    return null;
  }
  
  
  public String getCacheKey(String type, String sRoleVal)
  {
    String cacheKey = "";
    // For example, "courseRole" with role "Student" gives "entitlment:course_role:Student". An
    // unrecognised type adds no prefix, and no getter ever reads such a key.
    if(type.equalsIgnoreCase(TYPE_COURSE_ROLE)) cacheKey = COURSE_ROLE_KEY_PREFIX;
    else if(type.equalsIgnoreCase(TYPE_GROUP_ROLE)) cacheKey = GROUP_ROLE_KEY_PREFIX;
    else if(type.equalsIgnoreCase(TYPE_SYSTEM_ROLE)) cacheKey = SYSTEM_ROLE_KEY_PREFIX;
    else if(type.equalsIgnoreCase(TYPE_CALIPER_ROLE)) cacheKey = CALIPER_ROLE_ID_KEY_PREFIX;
    
    cacheKey += sRoleVal;
    
    return cacheKey;
  }
  
  public void putEntitlementsInCache(String type, String sRoleVal, Entitlements entitlements)
  {
    String cacheKey = getCacheKey(type, sRoleVal);
    CacheEh cache = this.getCache();
    cache.put(CACHE_NAME, cacheKey , entitlements);
  }


  /**
   * The entry is flushed only if it is present, so flushing a role that was never cached does
   * nothing. Any exception reaches the persister, which then flushes the whole region instead.
   */
  public void flushEntitlementsByRoleName(String type, String sRoleVal) throws Exception
  {
    CacheEh cache = this.getCache();
    String cacheKey = getCacheKey(type, sRoleVal);
    Entitlements entitlements = (Entitlements)cache.get(CACHE_NAME, cacheKey);
    if(entitlements != null) cache.flush(CACHE_NAME, cacheKey);     
  }

  public void flushAllEntitlements()
  {
    CacheEh cache = this.getCache();
    cache.flushAll(CACHE_NAME);    
  }   
}
