package blackboard.persist;

import blackboard.platform.api.PublicAPI;

/**
 * Provides the interface for implementations supporting caching.
 * 
 * Classes implementing this interface must also implement {@link Loader}
 */
@PublicAPI
public interface CachingLoader extends Loader
{

  /**
   * Called to refresh the cache.
   * 
   * @exception blackboard.persist.PersistenceException
   *              if unable to refresh the cache.
   */
  public void refreshCache() throws PersistenceException;

  /**
   * The file name (without path) which must be registered with the system to enable cache refreshing. When the file is touched all registered cache managers
   * will be instructed to reload their data stores.
   * 
   * @return a <code>String</code> containing the file name (just the name, without any leading path).
   */
  public String getCacheFileName();
}
