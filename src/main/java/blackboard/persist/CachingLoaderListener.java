package blackboard.persist;

import blackboard.platform.api.PublicAPI;

/**
 * Listens for a cache being refreshed.
 */
@PublicAPI
public class CachingLoaderListener implements CacheListener
{
  /**
   * Contains the tokens for which refreshes can occur.
   */
  String[] _tokens = new String[1];

  /**
   * Contains the name of the loader.
   */
  String _name;

  /**
   * Contains a reference to the caching loader.
   */
  CachingLoader _cl;

  /**
   * Constructs an object of this class with the specified caching loader.
   * 
   * @param cl
   *          the caching loader for this object
   */
  public CachingLoaderListener(CachingLoader cl)
  {
    // The listener is bound to a single token, the loader's cache file name, captured at
    // construction.
    _tokens[0] = cl.getCacheFileName();
    _name = cl.getClass().getName();
    _cl = cl;
  }

  /**
   * Returns an array of {@link String} which refresh this cache.
   * 
   * @return an array holding the cache file name of the loader, used to trigger cache refreshes.
   */
  @Override
  public String[] getTokens()
  {
    return _tokens;
  }

  /**
   * Refreshes a cache with the specified token.
   * 
   * @param token
   *          a token used to identify which caches to refresh.
   * 
   * @exception PersistenceException
   *              if refreshing the caching fails
   */
  @Override
  public void refresh(String token) throws PersistenceException
  {
    _cl.refreshCache();
  }

  /**
   * Returns the name of the loader.
   * 
   * @return a <code>String</code> representation of the loader name.
   */
  @Override
  public String getName()
  {
    return _name;
  }
}
