/*
 * Runs as a singleton timer task that prunes the cache_tokens table for every virtual
 * installation. execute walks the installations and calls cleanup for each one. cleanup binds that
 * installation's context, reads each cache key's newest last_modified through
 * CacheTokenUtil.getCacheTokens, and runs one delete query per key. The context must be bound
 * before the query runs and released afterwards.
 */
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.singleton.SingletonTimerTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

/**
 * This implementation of the SingletonTimerTask cleans up the cache_tokens table periodically based on the latest
 * timestamp for each type of cache key.
 */
@BackendProcess
public class CacheTokenCleanupTask
  extends SingletonTimerTask
{
  /* constants */
  private static final String LOCK_ID = "bb.cache.token.cleanup";

  private ContextManager _contextMgr;
  private VirtualInstallationManager _viMgr;

  public CacheTokenCleanupTask()
  {
    super(LOCK_ID);

    _contextMgr = ContextManagerFactory.getInstance();
    _viMgr = VirtualInstallationManagerFactory.getInstance();
  }

  @Override
  public void execute() throws Exception
  {
    // Any Throwable ends the whole pass, so installations after a failing one are not cleaned
    // until the next run.
    try
    {
      for (VirtualInstallation vi : _viMgr.getAllVirtualInstallations())
      {
        cleanup(vi);
      }
    }
    catch (Throwable t)
    {
      // Log the exception.
      LogServiceFactory.getInstance().logError(getClass().getName(), t);
      ExceptionUtil.checkForThreadDeath(t);
    }
  }

  /**
   * Prune the table by cache type and generation.
   */
  private void cleanup(VirtualInstallation vi) throws Exception
  {
    // The context is bound before querying so that both the read and the deletes apply to this
    // installation. The release in finally unbinds it even when a query throws.
    _contextMgr.setContext(vi);
    try
    {
      Map<String, Long> entries = CacheTokenUtil.getCacheTokens();
      for (Map.Entry<String, Long> entry : entries.entrySet())
      {
        final String cacheKey = entry.getKey();
        final Long lastModified = entry.getValue();

        // Create a query to delete some rows.
        CacheTokenCleanupQuery query = new CacheTokenCleanupQuery(cacheKey, lastModified);

        // Delete the rows.
        query.run();
      }
    }
    finally
    {
      _contextMgr.releaseContext();
    }
  }

  /**
   * Deletes the rows of one cache key that are strictly older than the given time, so rows at the
   * newest time survive. For example, rows at 100, 200 and 200 with a maximum of 200 keep both
   * rows at 200.
   */
  private static class CacheTokenCleanupQuery extends ModificationQuery
  {
    private static final String QUERY_SQL = "DELETE FROM cache_tokens WHERE cache_key = ? AND last_modified < ?";

    private String _cacheKey;
    private Long _lastModified;

    public CacheTokenCleanupQuery(String cacheKey, Long lastModified)
    {
      _cacheKey = cacheKey;
      _lastModified = lastModified;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      PreparedStatement stmt = con.prepareStatement(QUERY_SQL);
      stmt.setString(1, _cacheKey);

      // _lastModified holds epoch milliseconds taken from Timestamp.getTime(), so converting it
      // back gives the same instant used in the strict less-than comparison.
      Timestamp tstamp = new Timestamp(_lastModified);
      stmt.setTimestamp(2, tstamp);

      return stmt;
    }
  }
}
