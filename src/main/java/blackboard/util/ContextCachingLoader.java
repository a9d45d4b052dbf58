package blackboard.util;

import blackboard.persist.Id;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import com.google.common.base.Supplier;

/**
 * This tool caches objects such as Branding objects onto the current {@link Context} so that repetitive calls to the
 * database can be reduced to a single call whose result is then cached onto the context.
 *
 * Use this with extreme caution. Sensitive information such as gradebook information should not be in here.
 */
public class ContextCachingLoader
{

  // Cache key built from the host and the user id
  private static class BrandingKey
  {
    /**
     * host and id are joined as "host:::externalId"; a null id fails in toString().
     */
    private final String _host;
    private final Id _id;

    public BrandingKey(String host, Id id)
    {
      _host = host;
      _id = id;
    }

    @Override
    public String toString()
    {
      return _host + ":::" + _id.toExternalString();
    }
  }

  /**
   * Load a {@link Branding} using the host and user id.
   * @param host The host value to key off of {@link Branding}
   * @param id The user id to key off of {@link Branding}
   * @return {@link Branding} associated with host and id
   */
  public static Branding loadBrandingByHostAndUserId(final String host, final Id id)
  {
    String key = new BrandingKey(host, id).toString();
    Supplier<Branding> supplier = new Supplier<Branding>()
    {
      @Override
      public Branding get()
      {
        return BrandingManager.Factory.getInstance().getBrandingByHostNameAndUser(host, id);
      }
    };
    // The key is namespaced by MY_PREFIX and the method name so it cannot collide with other
    // cached entries.
    return getCachedObject(Branding.class, MY_PREFIX, "loadBrandingByHostAndUserId", key, supplier);
  }

  /**
   * Will get a cached object from the {@link Context} if it finds one based on <code>prefix,</code> <code>method,</code>
   * and <code>key.</code> If no cached object can be found, then the value from the {@link Supplier} will be cached
   * under that key. Note that the arguments must be identical for the same context in order for the same object
   * to be returned.
   * @param clazz The expected class of the cached object
   * @param prefix Used for a portion of the key to {@link Context#getAttribute(String)}
   * @param method Used for a portion of the key to {@link Context#getAttribute(String)}
   * @param key Used for a portion of the key to {@link Context#getAttribute(String)}
   * @param supplier Supplier used to set the value of the cache in case the value is not already cached
   * @return An object of type <code>T</code>
   */
  public static <T> T getCachedObject(Class<T> clazz, String prefix, String method, String key, Supplier<T> supplier)
  {
    Object obj = retrieveObjectFromContext(prefix, method, key);
    // A cached value is reused only if it is an instance of clazz. Otherwise the supplier runs and
    // its result overwrites the entry. A null result is stored but never passes this check, so the
    // supplier runs again on every call.
    if(null != obj && (obj.getClass().isAssignableFrom(clazz) || clazz.isInstance(obj)))
    {
      return (T) obj;
    }
    T instance = supplier.get();
    attachObjectToContext(prefix, method, key, instance);
    return instance;
  }

  /**
   * Get the tab's <code>tabTabGroupId</code> based on the tab's <code>handle</code>. This method only
   * loads from the cache.
   * @param handle The tab's handle
   * @return The <code>tabTabGroupId</code> associated with the <code>handle</code> or null
   */
  public static String getTabTabGroupId(String handle)
  {
    // Read-only: returns null when nothing was saved for this handle in the current context.
    return (String) retrieveObjectFromContext(TABTABGROUPMETHOD, handle);
  }

  /**
   * Save the <code>tabTabGroupId</code> with the <code>handle</code> to be used later on when getting the tab's
   * <code>tabTabGroupId</code> from the tab's <code>handle</code>
   * @param handle The handle of the tab that this is the tabTabGroupId for
   * @param tabTabGroupId The tabTabGroupID value to save onto the context
   */
  public static void saveTabTabGroupId(String handle, String tabTabGroupId)
  {
    attachObjectToContext(TABTABGROUPMETHOD, handle, tabTabGroupId);
  }

  private static void attachObjectToContext(String method, String key, Object obj)
  {
    attachObjectToContext(MY_PREFIX, method, key, obj);
  }

  public static void attachObjectToContext(String prefix, String method, String key, Object obj)
  {
    String ctxKey = getKey(prefix, method, key);
    getContext().setAttribute(ctxKey, obj);
  }

  private static Object retrieveObjectFromContext(String method, String key)
  {
    return retrieveObjectFromContext(MY_PREFIX, method, key);
  }

  public static Object retrieveObjectFromContext(String prefix, String method, String key)
  {
    String ctxKey = getKey(prefix, method, key);
    return getContext().getAttribute(ctxKey);
  }

  private static String getKey(String prefix, String methodName, String key)
  {
    // Example: prefix MY_PREFIX, method "getTabTabGroupId" and key "h1" give
    // "bbContextCachedKeys:ContextCachingLoader.getTabTabGroupId:h1".
    return CONTEXT_CACHED_KEY_PREFIX + prefix + methodName + ":" + key;
  }

  private static Context getContext()
  {
    // All cached values live on the current context, so they last only as long as that context
    // does.
    return ContextManagerFactory.getInstance().getContext();
  }

  public static final String CONTEXT_CACHED_KEY_PREFIX = "bbContextCachedKeys:";
  public static final String MY_PREFIX = "ContextCachingLoader.";

  // Method name used in the cache key for tabTabGroupId
  private static final String TABTABGROUPMETHOD = "getTabTabGroupId";
}
