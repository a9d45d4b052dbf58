package blackboard.platform.contentsystem.data;

import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is intended to provide a request-cache for resources in order to increase performance.
 */
public class ResourceRequestCache
{
  /**
   * Instances are made only by enableRequestCache and live as a context attribute.
   */
  private ResourceRequestCache() {}

  /**
   * Enables the cache.  This <b>must</b> be called before
   * calling {@link #put(Resource)} or {@link #get(String)}
   */
  public static void enableRequestCache()
  {
    // Enabling is idempotent: an existing cache for this context is kept along with its entries.
    ResourceRequestCache requestCache = getRequestCache();
    if(requestCache == null)
    {
      getContext().setAttribute(_contextKey, new ResourceRequestCache());
    }
  }

  /**
   * Disables the cache.  This method must be called after the enableCache() call is made.
   *
   * @return returns true if the removal completed successfully.
   */
  public static boolean disableRequestCache()
  {
    // False means no cache was enabled in this context.
    boolean removed = null != getContext().removeAttribute(_contextKey);
    return removed;
  }

  /**
   * Gets the request specific cache.  This may return null if the cache has not been enabled.
   */
  public static ResourceRequestCache getRequestCache()
  {
    return (ResourceRequestCache)getContext().getAttribute(_contextKey);
  }

  /**
   * Adds an object to the cache using both its location and its xid url as keys.
   *
   * @param resource The resource to add.
   */
  public void put(Resource resource)
  {
    if(resource != null)
    {
      // Each resource is stored twice, under its location and under its xid URL, so either form
      // finds it.
      _xythosReferenceToResource.put(makeLookupKey(resource.getLocation()),
                                                           resource);

      String xid = ContentSystemServiceExFactory.getInstance()
                                                .getNavigationManager().getXythosIdUrl(resource.getPermanentId());

      _xythosReferenceToResource.put(makeLookupKey(xid), resource);
    }
  }

  /**
   * Gets an object in the cache.
   *
   * @param key The key to use to get from cache.
   * @return The object with key in the cache.  Returns null if none found.
   */
  public Resource get(String key)
  {
    // The key is user-prefixed before the emptiness check, so with a logged-in user an empty input
    // still performs a lookup.
    key = makeLookupKey(key);

    Resource resource = null;
    if(StringUtil.notEmpty(key))
    {
      resource = _xythosReferenceToResource.get(key);

      // The xid may be preceded by a path such as /webapps/cmsmain/webui, so if
      // there is no exact match and the key is an xid, look for a cached key
      // that the input ends with.
      if(resource == null && key.contains(ResourceURL.CONTENT_SYSTEM_UID_SERVLET_PATH))
      {
        // Linear scan over all entries; used only when there is no exact match on a key containing
        // "/xid-".
        resource = findResourceWithKeyEndingInXidKey(key);
      }
    }

    return resource;

  }

  /**
   * Prefixes the key with the current user id to avoid cache pollution during proxy login.
   * @param key The key to use to make the lookup key.
   * @return a string with lookup key
   */
  private String makeLookupKey(String key)
  {
    Context context = getContext();
    // With no user the key is unprefixed, so anonymous entries share one namespace within the
    // context.
    String userIdStr = (context.getUserId() != null) ? context.getUserId().toExternalString() : "";
    return StringUtil.notEmpty(userIdStr) ? userIdStr + "_" + key : key;
  }

  /**
   * Clears the cache.
   */
  public void clearCache()
  {
    _xythosReferenceToResource.clear();
  }

  private Resource findResourceWithKeyEndingInXidKey(String searchXidValue)
  {
    Resource foundResource = null;
    for (Map.Entry<String, Resource> entrySet : _xythosReferenceToResource.entrySet())
    {
      // Returns the first suffix match in hash-map order. Cached keys carry the user prefix, so a
      // prefixed search usually matches only an identical key.
      if (searchXidValue.endsWith(entrySet.getKey()))
      {
        foundResource = entrySet.getValue();
        break;
      }
    }
    return foundResource;
  }

  /**
   * Get the current context.
   * @return the current context.
   */
  private static Context getContext()
  {
    return ContextManagerFactory.getInstance().getContext();
  }

  /**
   * Not synchronized; one instance belongs to one context.
   */
  private Map<String, Resource> _xythosReferenceToResource = new HashMap<String, Resource>();
  private static final String _contextKey = "blackboard.platform.contentsystem.data.ResourceRequestCache";
}
