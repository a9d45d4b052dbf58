package blackboard.persist.impl;

import blackboard.base.AppVersion;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This is the base class for all database persisters. It holds the database
 * and the persistence manager.
 */
public abstract class AbstractBaseDbPersister
    implements Persister
{
  /**
   * A pointer to the current database that will be used during this persister
   * operation.
   */
  protected BbDatabase _bbDatabase = null;

  /**
   * A pointer back to the parent persistence manager invoking callbacks.
   */
  protected BbPersistenceManager _pm = null;

  /**
   * A pointer to the current app version.
   */
  protected AppVersion _appVersion = null;

  /**
   * Log service for tracing.
   */
  protected LogService _log = null;

  /**
   * Determines if this persister inserts objects using a procedure, or defers
   * directly to SQL instead.
   * 
   */
  protected boolean _useInsertProcedure = true;

  /**
   * Create only permission.
   */
  protected PersistPermission _createPermission = null;

  /**
   * Modify only permission.
   */
  protected PersistPermission _modifyPermission = null;

  /**
   * Delete only permission.
   */
  protected PersistPermission _deletePermission = null;

  /**
   * An exception has been detected that the required object is not in the
   * database.
   */
  static final String DOES_NOT_EXIST = "does not exist";
  
  /**
   * The default constructor.
   */
  public AbstractBaseDbPersister()
  {
  }

  /**
   * This constructor sets the variable _useInsertProcedure according to the
   * input parameter value.
   * @param useInsertProcedure flag for insert procedure usage
   */
  public AbstractBaseDbPersister(boolean useInsertProcedure)
  {
    // This calls the setter rather than the field directly, so a subclass override of
    // setUseInsertProcedure also runs during construction.
    setUseInsertProcedure(useInsertProcedure);
  }

  /**
   * Set the flag for whether we use insert procedure.
   * @param useInsertProcedure flag for insert procedure usage
   */
  protected void setUseInsertProcedure(boolean useInsertProcedure)
  {
    this._useInsertProcedure = useInsertProcedure;
  }

  /*
   * Initializes the persistence manager.
   */
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    // init must run before any other method is used, because _pm, _bbDatabase and _log are null
    // until it does. The persistence manager's container must be a DatabaseContainer, or the cast
    // fails.
    _pm = pm;
    _appVersion = appVersion;
    _bbDatabase =
        ((DatabaseContainer)pm.getContainer()).getBbDatabase();
    _log = _pm.getLogService();
  }

  /**
   * Implemented by persists that want create, modify, and delete permissions.
   * 
   * @param dataType Type used for constructing the permission; should be the
   *                 same as the type used in the plist definitions.
   */
  protected void initPermissions(String dataType)
  {
    // The action names "create", "modify" and "delete" are combined with dataType to build each
    // permission.
    _createPermission = new PersistPermission(dataType, "create");
    _modifyPermission = new PersistPermission(dataType, "modify");
    _deletePermission = new PersistPermission(dataType, "delete");
  }

  /**
   * Returns the application version for this persistence object.
   * 
   * @return AppVersion appVersion, the application version
   */
  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  /**
   * Returns the persister of a given type.
   * 
   * @param persisterType The name of the requested persister
   * @return persister
   * @throws PersistenceException
   */
  protected Persister getPersister(String persisterType)
      throws PersistenceException
  {
    // The lookup uses this persister's app version, so every persister it returns belongs to the
    // same version.
    return _pm.getPersister(persisterType, _appVersion);
  }

  /**
   * Initializes the query with this persister's database and container.
   * 
   * @param query
   */
  protected void initQuery(Query query)
  {
    query.init(_bbDatabase, _pm.getContainer());
  }

  /**
   * Helper to execute a query.
   * 
   * @param query
   * @param con
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  protected final void runQuery(Query query, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // With this form, a modification that touches zero rows is not treated as an error.
    runQuery(query, con, false);
  }

  /**
   * Helper to execute a query.
   * 
   * @param query
   * @param con
   * @param throwIfNoRowsModified If true throw an exception if the modify
   *                              query has no used any rows
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  protected final void runQuery(Query query, Connection con,
      boolean throwIfNoRowsModified)
      throws KeyNotFoundException, PersistenceException
  {
    // The finally block closes the query on every path, including the exceptions thrown from
    // inside this try.
    try
    {
      initQuery(query);
      try
      {
        // The query runs inside a privileged block so database access is checked against this
        // code's permissions rather than the caller's. Checked exceptions come back wrapped and
        // must be unwrapped.
        AccessController.doPrivileged(new DbConnectivityPrivilege(query, con));
      } catch(PrivilegedActionException pae)
      {
        // castException either rethrows the unwrapped exception or throws a PersistenceException.
        // It never returns normally.
        castException(pae);
      }
      // The zero-row check applies only to modification queries, and only when the caller asked
      // for it. A select query is never checked this way.
      if(throwIfNoRowsModified && query instanceof ModificationQuery)
      {
        ModificationQuery modifiationQuery = (ModificationQuery)query;
        if(modifiationQuery.getRowsModified() <= 0)
        {
          throw new KeyNotFoundException("");
        }
      }
    } catch(SQLException sqle)
    {
      // Whether an SQL error counts as a missing key depends only on the exception's text, which
      // varies with the database and driver.
      String msg = sqle.toString();

      // a message containing "does not exist" is treated as a missing key
      if(msg.contains(DOES_NOT_EXIST) == true)
      {
        // A KeyNotFoundException thrown directly by the query also arrives here, through
        // castException.
        throw new KeyNotFoundException(sqle);
      }

      String errorMsg = buildString("db.persist.err.database");
      throw new PersistenceException(errorMsg, sqle);
    } catch(ConnectionNotAvailableException cnae)
    {
      String errorMsg = buildString("db.persist.err.no.connection");
      throw new PersistenceException(errorMsg, cnae);
    } finally
    {
      // release the query's resources
      query.close();
    }
  }

  /**
   * 
   * @param key message key
   * @return string from bundle
   */
  protected String buildString(String key)
  {
    return createString(key, new Object[0]);
  }

  /**
   * 
   * @param key key for lookup
   * @param objects input values for message
   * @return string from bundle
   */
  protected String createString(String key, Object[] objects)
  {
    return BundleManagerFactory.getInstance().getBundle("platform").getString(
        key, objects);
  }

  /**
   * Cast the exception.
   * @param pae previous exception
   * @throws SQLException when DB access error occurs
   * @throws PersistenceException when persisting error occurs
   * @throws ConnectionNotAvailableException when connection is not available
   */
  protected void castException(PrivilegedActionException pae)
      throws SQLException, PersistenceException, ConnectionNotAvailableException
  {
    // Only these three types are passed through unchanged. Any other checked exception becomes a
    // PersistenceException with the unknown-error message, wrapping the original exception.
    Exception pException = pae.getException();
    if(pException instanceof KeyNotFoundException)
    {
      throw (KeyNotFoundException)pException;
    } else if(pException instanceof SQLException)
    {
      throw (SQLException)pException;
    } else if(pException instanceof ConnectionNotAvailableException)
    {
      throw (ConnectionNotAvailableException)pException;
    } else
    {
      String errorMsg = buildString("db.persist.err.unknown");
      throw new PersistenceException(errorMsg, pae);
    }
  }

  /**
   * Runs the query as a privileged action.
   * 
   */
  private static class DbConnectivityPrivilege
      implements PrivilegedExceptionAction<Object>
  {
    /**
     * query to run in the priviledged action
     */
    private final Query _query;

    /**
     * Connection to the DB
     */
    private final Connection _con;

    /**
     * Constructor
     * @param query
     * @param con
     */
    private DbConnectivityPrivilege(Query query, Connection con)
    {
      _query = query;
      _con = con;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object run() throws Exception
    {
      _query.executeQuery(_con);
      return null;
    }
  }
}
