package blackboard.platform.authentication.impl;

import blackboard.persist.AbstractObjectCache;
import blackboard.platform.authentication.AuthenticationProvider;

import java.util.List;

/**
 * AuthenticationProviderCache
 */
public class AuthenticationProviderCache extends AbstractObjectCache<AuthenticationProvider>
{
  /**
   * Single shared instance; every DAO that uses it sees the same cached lists.
   */
  private static final AuthenticationProviderCache INSTANCE = new AuthenticationProviderCache();

  private static final String CACHE_NAME = "authenticationProviderCache";
  /**
   * Cache keys for the two lists; the DAO must flush both whenever a provider changes, as the
   * enabled list is a subset of all.
   */
  private static final String LOAD_ENABLED = "loadEnabled";
  private static final String LOAD_ALL = "loadAll";

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getCacheName()
  {
    return CACHE_NAME;
  }

  /**
   * Gets the singleton instance of this class
   * @return
   */
  public static AuthenticationProviderCache getInstance()
  {
    return INSTANCE;
  }

  /**
   * Gets the cached list of enabled providers
   * @return
   */
  public List<AuthenticationProvider> getEnabledProviders()
  {
    // Returns null when nothing is cached, which tells the DAO to query the database.
    return getList(LOAD_ENABLED);
  }

  /**
   * Caches a list of enabled providers
   * @param providers
   */
  public void cacheEnabledProviders(List<AuthenticationProvider> providers)
  {
    putList(LOAD_ENABLED, providers);
  }

  /**
   * Gets the cached list of all providers
   * @return
   */
  public List<AuthenticationProvider> getAllAuthenticationProviders()
  {
    return getList(LOAD_ALL);
  }

  /**
   * Caches a list of all providers
   * @param providers
   */
  public void cacheAllProviders(List<AuthenticationProvider> providers)
  {
    putList(LOAD_ALL, providers);
  }

  /**
   * Flushes both the enabled and the all cached lists
   */
  public void flushLists()
  {
    // Both lists are dropped together so they never disagree after a change.
    flushList(LOAD_ALL);
    flushList(LOAD_ENABLED);
  }

}
