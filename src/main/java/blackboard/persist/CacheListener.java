package blackboard.persist;

import blackboard.platform.api.PublicAPI;

/**
 * Used for standard extension point declaration; not mandatory.
 *
 */
@PublicAPI
public interface CacheListener {
	/**
	 * Extension point names for per-installation and administrative cache listeners.
	 */
	String VI_EXTENSION_POINT = "blackboard.platform.viCacheListener";
	String ADMIN_EXTENSION_POINT = "blackboard.platform.adminCacheListener";

  /**
   * @return tokens this listener is registered for
   */
  public String[] getTokens();
  
  /**
   * Refreshes the cache for the given token.
   * @param token
   */
  public void refresh(String token)
    throws PersistenceException;

  /**
   * Each class should have unique name.
   * @return
   */
  public String getName();

}
