/*
 * Loads, saves and deletes authentication providers, keeping two cached lists in
 * AuthenticationProviderCache: all providers and enabled ones. Both load methods read the cache
 * first and query the database only on a miss, which shows up as a null list, and then store the
 * result. Every persist and deleteById flushes both lists so the next load rebuilds them from the
 * database. New user/password providers are given the next ordering position when first inserted.
 */
package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderHandler;
import blackboard.platform.log.LogServiceFactory;

import java.util.List;

/**
 * AuthenticationProviderDAO
 */
public class AuthenticationProviderDAO extends SimpleCachedDAO<AuthenticationProvider>
{

  public AuthenticationProviderDAO()
  {
    super(AuthenticationProvider.class, AuthenticationProviderCache.getInstance());
  }

  /**
   * Loads all authentication providers (cached)
   * @return
   * @throws PersistenceRuntimeException
   */
  @Override
  public List<AuthenticationProvider> loadAll() throws PersistenceRuntimeException
  {
    List<AuthenticationProvider> result = ((AuthenticationProviderCache)_cache).getAllAuthenticationProviders();

    // A null list means nothing is cached yet; an empty cached list counts as a hit and is
    // returned without a query.
    if (result == null)
    {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "ap");
      // Results are ordered by position, with name breaking ties between equal positions.
      query.addOrderBy("position");
      query.addOrderBy("name");
      result = getDAOSupport().loadList(query);
      if (result != null)
      {
        ((AuthenticationProviderCache)_cache).cacheAllProviders(result);
      }
    }
    return result;
  }

  /**
   * Loads all enabled authentication providers (cached)
   * @return
   */
  public List<AuthenticationProvider> loadEnabled()
  {
    List<AuthenticationProvider> result = ((AuthenticationProviderCache)_cache).getEnabledProviders();

    if (result == null)
    {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "ap");
      // A provider counts as enabled only if it is both enabled and configured; this list is
      // cached separately from the all-providers list.
      query.addWhere("enabled", true);
      query.addWhere("configured", true);
      query.addOrderBy("position");
      query.addOrderBy("name");
      result = getDAOSupport().loadList(query);
      if (result != null)
      {
        ((AuthenticationProviderCache)_cache).cacheEnabledProviders(result);
      }
    }
    return result;
  }

  /**
   * Persists an authentication provider.
   *
   * In addition to standard persistence this also flushes the cached list of providers.
   * @param t
   * @throws PersistenceRuntimeException
   */
  @Override
  public void persist(AuthenticationProvider t) throws PersistenceRuntimeException
  {
    try
    {
      // A position is assigned only on insert and never on update, so editing a provider keeps its
      // place in the order.
      if (PersistUtil.willRequireInsert(t, getDAOSupport().getMap()))
      {
        try
        {
          AuthenticationProviderHandler handler = t.getHandler();
          if (handler != null
                  && handler.getAuthenticationMode() == AuthenticationProviderHandler.AuthenticationMode.USER_PASS)
          {
            // Only user/password providers get an automatic position; if the handler lookup fails,
            // the failure is logged at debug level and the insert goes ahead without a position.
            t.setPosition(getNewPosition());
          }
        } catch (Exception e)
        {
          LogServiceFactory.getInstance().logDebug(
                  "Exception getting provider handler type", e);
        }
      }
      // Both cached lists are flushed in the finally block whether or not this persist succeeds.
      super.persist(t);
    } finally
    {
      ((AuthenticationProviderCache)_cache).flushLists();
    }
  }

  /**
   * Returns the next position after the current maximum, or 0 if there is none.
   *
   * @return
   */
  private int getNewPosition()
  {
    JdbcQueryHelper query = new JdbcQueryHelper("select max(position) from auth_provider");
    try
    {
      query.executeQuery();
      query.next();
      Integer val = query.getInt(1);
      // A null max gives 0; otherwise the result is one past the highest, so a max of 3 gives 4.
      return val != null ? val.intValue() + 1 : 0;
    } finally
    {
      query.close();
    }
  }

  /**
   * Delete an authentication provider by its id and flush the cached lists of providers.
   *
   * @param id
   * @throws PersistenceRuntimeException
   */
  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    super.deleteById(id);
    ((AuthenticationProviderCache)_cache).flushLists();
  }

}
