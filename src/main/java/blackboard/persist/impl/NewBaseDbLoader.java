package blackboard.persist.impl;

import blackboard.base.AppVersion;
import blackboard.base.BbList;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base class for loaders that execute select queries and produce entities of the given type.
 */
public abstract class NewBaseDbLoader<E> implements Loader
{
  protected BbDatabase _bbDatabase = null;
  protected BbPersistenceManager _pm = null;
  protected AppVersion _appVersion = null;
  protected LogService _log = null;

  public NewBaseDbLoader() { }

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    _pm = pm;
    _appVersion = appVersion;
    // The container must be a DatabaseContainer, or this cast fails.
    _bbDatabase = ((DatabaseContainer) pm.getContainer()).getBbDatabase();
    _log = _pm.getLogService();
  }

  @Override
  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  protected Loader getLoader(String loaderType) throws PersistenceException
  {
    return _pm.getLoader(loaderType, _appVersion);
  }

  /**
   * Executes a select query with a single return value.
   * @param query - the object query to execute
   * @param con - the connection to use; may be null
   * @return the query result.
   * @exception KeyNotFoundException
   * @exception PersistenceException
   */
  protected final E loadObject(SelectQuery query, Connection con)
          throws KeyNotFoundException, PersistenceException
  {
    E obj = null;
    try
    {
      initQuery(query);
      try
      {
        // The query runs inside doPrivileged; checked exceptions come back wrapped and
        // castException unwraps them.
        AccessController.doPrivileged(new DbConnectivityPrivilege(query, con));
      }
      catch(PrivilegedActionException pae)
      {
        castException(pae);
      }
      // A null single result is reported as KeyNotFoundException rather than returned.
      obj = (E) query.getResult();
      if (obj == null) {
        String msg = buildMessage("db.persist.err.not.found");
        throw new KeyNotFoundException(msg);
      }
    }
    catch (SQLException sqle)
    {
      String msg = buildMessage("db.persist.err.database");
      throw new PersistenceException(msg, sqle);
    }
    catch (ConnectionNotAvailableException cnae)
    {
      String msg = buildMessage("db.persist.err.no.connection");
      throw new PersistenceException(msg, cnae);
    }
    finally
    {
      // The query is closed on every path, including after KeyNotFoundException.
      query.close();
    }

    return obj;
  }

  protected void initQuery(SelectQuery q)
  {
    q.init(_bbDatabase, _pm.getContainer());
  }

  /**
   * Execute the given select query. Depending on the mapping the query may have
   * results.
   *
   * @param query the query to execute
   * @param con - the connection to use; may be null
   * @return BbList of E generic type for this query instance
   */
  protected final BbList<E> loadList(SelectQuery query, Connection con)
          throws KeyNotFoundException, PersistenceException
  {
    try
    {
      initQuery(query);
      try
      {
        AccessController.doPrivileged(new DbConnectivityPrivilege(query, con));
      }
      catch(PrivilegedActionException pae)
      {
        castException(pae);
      }

      // No not-found check: an empty result is returned as is.
      return (BbList<E>) query.getResults();
    }
    catch(SQLException sqle)
    {
      String msg = buildMessage("db.persist.err.database");
      throw new PersistenceException(msg, sqle);
    }
    catch(ConnectionNotAvailableException cnae)
    {
      String msg = buildMessage("db.persist.err.no.connection");
      throw new PersistenceException(msg, cnae);
    }
    finally
    {
      query.close();
    }
  }

  private class DbConnectivityPrivilege implements PrivilegedExceptionAction<E>
  {
    private final Query _query;
    private final Connection _con;

    private DbConnectivityPrivilege(final Query query, final Connection con)
    {
      _query = query;
      _con = con;
    }

    @Override
    public E run() throws Exception
    {
      _query.executeQuery(_con);
      // The query keeps its own results, so the action has nothing to return.
      return null;
    }
  }

  //  This is a utility method to wrap some of the exceptions so that we can bubble them up in an
  //  intuitive way while still running the query inside the connectivity privilege.
  //  Converted exceptions are the most granular supported and priority level follows scope from
  //  outer most to inner most.
  private void castException(PrivilegedActionException pae) throws SQLException, PersistenceException, ConnectionNotAvailableException
  {
    // Only KeyNotFoundException, SQLException and ConnectionNotAvailableException pass through
    // unchanged; anything else becomes a generic PersistenceException holding the wrapper.
    Exception pException = pae.getException();

    // Checked before the generic fallback so a missing key keeps its specific type for callers.
    if (pException instanceof KeyNotFoundException)
    {
      throw (KeyNotFoundException) pException;
    }
    if (pException instanceof SQLException)
    {
      throw (SQLException) pException;
    }
    if (pException instanceof ConnectionNotAvailableException)
    {
      throw (ConnectionNotAvailableException) pException;
    }

    String msg = buildMessage("db.persist.err.unknown");
    throw new PersistenceException(msg, pae);
  }

  private String buildMessage(String key)
  {
    return buildMessage(key, new Object[]{});
  }

  private String buildMessage(String key, Object[] args)
  {
    return BundleManagerFactory.getInstance().getBundle("platform").getString(key, args);
  }
}
