/*
 * Runs caller-supplied work under locks kept in the database. Each public entry point chooses
 * either the shared or the exclusive seize stored procedure and hands off to one private routine.
 * That routine seizes one lock per resource name on a single default connection, using a nested
 * query that passes the name and polling interval and reads back a lock id. A zero id means the
 * lock was not obtained, so the work is skipped and false is returned. Every lock id collected is
 * then released through a separate release procedure, whether the work finished, a seize failed or
 * an exception was thrown.
 */
package blackboard.platform.sharablelock.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.DbUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.impl.SimpleProcedureQuery;
import blackboard.platform.sharablelock.SharableLockManager;
import blackboard.platform.sharablelock.SharableLockWork;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharableLockManagerImpl implements SharableLockManager
{
  private static final String POLLING_INTERVAL = "polling_interval";
  private static final String RESOURCE_NAME = "resource_name";
  
  private static final String SHARABLE_LOCK_RELEASE = "sharable_lock_release";
  private static final String SHARABLE_LOCK_SEIZE_SHARED = "sharable_lock_seize_shared";
  private static final String SHARABLE_LOCK_SEIZE_EXCLUSIVE = "sharable_lock_seize_exclusive";
  private static final String LOCK_ID = "lock_id";

  /* (non-Javadoc)
   * @see blackboard.platform.sharablelock.SharableLockManager#performExclusiveLockWork(java.lang.String, int, blackboard.platform.sharablelock.SharableLockWork)
   */
  public boolean performExclusiveLockWork(String resourceName, int pollingInterval, SharableLockWork work)
  {
    return performLockWork(SHARABLE_LOCK_SEIZE_EXCLUSIVE, pollingInterval, work, resourceName);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.sharablelock.SharableLockManager#performExclusiveLockWork(int, blackboard.platform.sharablelock.SharableLockWork, java.lang.String[])
   */
  public boolean performExclusiveLockWork(int pollingInterval, SharableLockWork work, String... resourceNames)
  {
    return performLockWork(SHARABLE_LOCK_SEIZE_EXCLUSIVE, pollingInterval, work, resourceNames);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.sharablelock.SharableLockManager#performSharedLockWork(java.lang.String, int, blackboard.platform.sharablelock.SharableLockWork)
   */
  public boolean performSharedLockWork(String resourceName, int pollingInterval, SharableLockWork work)
  {
    return performLockWork(SHARABLE_LOCK_SEIZE_SHARED, pollingInterval, work, resourceName);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.sharablelock.SharableLockManager#performSharedLockWork(int, blackboard.platform.sharablelock.SharableLockWork, java.lang.String[])
   */
  public boolean performSharedLockWork(int pollingInterval, SharableLockWork work, String... resourceNames)
  {
    return performLockWork(SHARABLE_LOCK_SEIZE_SHARED, pollingInterval, work, resourceNames);
  }

  /**
   * Locks are seized one resource at a time in array order, stopping at the first seize that
   * returns zero. Locks seized before that point stay in lockIds and are released in the finally
   * block. For example, with names a, b, c where b returns 0, the lock on a is released, c is
   * never tried, and false is returned. An empty names array runs the work with no locks and
   * returns true.
   */
  private boolean performLockWork(String sprocName, int pollingInterval, SharableLockWork work, String... resourceNames)
  {
    // This range check of 0 to 60 inclusive runs only when assertions are enabled, so out-of-range
    // values otherwise reach the stored procedure unchanged.
    assert pollingInterval > -1 && pollingInterval < 61;
    
    List<Long> lockIds = new ArrayList<Long>();
    Connection con = null;
    try
    {
      // One connection serves every seize call and is given back in the finally block, before the
      // locks are released.
      con = ConnectionManager.getDefaultConnection();
      for(String resourceName : resourceNames)
      {
        long lockId = seizeLock(sprocName, resourceName, pollingInterval, con);
        if(lockId == 0)
        {
          return false;
        }
        else
        {
          lockIds.add(lockId);
        }
      }

      // The work runs only once every requested lock is held; if it throws, the locks are still
      // released in the finally block.
      work.run();
      return true;
    }
    catch (Exception e)
    {
      // A failure from the connection, a seize call or the work is logged with the resource names
      // and rethrown unchecked, so callers see true, false or a RuntimeException.
      LogServiceFactory.getInstance().logError("Error performing locked work for " + Arrays.toString(resourceNames), e);
      throw new RuntimeException(e);
    }
    finally
    {
      if(null != con)
      {
        ConnectionManager.releaseDefaultConnection(con);
      }
      if(!lockIds.isEmpty())
      {
        // An exception while releasing one lock is not allowed to stop the loop, so every later
        // lock in the list is still released.
        for(long lockId : lockIds)
        {
          try
          {
            releaseLock(lockId);
          }
          catch (RuntimeException e)
          {
            // A database failure is already logged by releaseLock; any failure is dropped here so
            // the remaining locks are still released.
          }
        }
      }
    }
  }
  
  /**
   * Runs the seize procedure for one resource on the caller's connection and returns the lock id
   * from its output parameter; the caller treats 0 as not obtained.
   */
  private long seizeLock(String sprocName, String resourceName, int pollingInterval, Connection con) throws PersistenceException
  {
    SeizeQuery q = new SeizeQuery(sprocName, resourceName, pollingInterval);
    q.run(con);
    return q._lockId;
  }
  
  /**
   * Calls the release procedure for one lock id without the caller's connection. A persistence
   * failure is logged with the id and rethrown unchecked, and performLockWork catches it so later
   * releases still run.
   */
  private void releaseLock(long lockId)
  {
    SimpleProcedureQuery q = new SimpleProcedureQuery(SHARABLE_LOCK_RELEASE);
    q.addInputParameter(new LongMapping("", LOCK_ID, Mapping.Use.INPUT, Mapping.Use.NONE, false), lockId);
    try
    {
      q.run();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Error while releasing sharable lock for " + lockId, e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Stored procedure call with two inputs, the resource name and the polling interval, and one
   * output, the lock id.
   */
  private final static class SeizeQuery extends StoredProcedureQuery
  {
    private final String _resourceName;
    private final int _pollingInterval;
    /**
     * Holds the id that processResults reads from the output parameter; it starts at 0, the value
     * callers treat as not obtained.
     */
    private long _lockId;

    public SeizeQuery(String sprocName, String resourceName, int pollingInterval)
    {
      super(sprocName);
      addInputParameter(RESOURCE_NAME);
      addInputParameter(POLLING_INTERVAL);
      addOutputParameter(LOCK_ID);
      _resourceName = resourceName;
      _pollingInterval = pollingInterval;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      DbUtil.setString(stmt, getColumnPosition(RESOURCE_NAME), _resourceName);
      DbUtil.setInteger(stmt, getColumnPosition(POLLING_INTERVAL), _pollingInterval);
      // The output is registered as BIGINT before execution so that processResults can read it
      // with getLong.
      stmt.registerOutParameter(getColumnPosition(LOCK_ID), Types.BIGINT);
    }

    @Override
    public void processResults(CallableStatement stmt) throws SQLException
    {
      _lockId = stmt.getLong(getColumnPosition(LOCK_ID));
    }

    @Override
    public boolean getUseResultSet()
    {
      // No result set is read; the lock id comes back only through the output parameter.
      return false;
    }
  }
}
