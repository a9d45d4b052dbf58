package blackboard.platform.session.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.db.ConnectionManager;
import blackboard.db.DbType;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbTypeLimit;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.QueryParameter;
import blackboard.persist.impl.ResultSetDataList;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.SessionManager;
import blackboard.platform.authentication.impl.AuthenticationListenerHelper;
import blackboard.platform.authentication.impl.LegacyAuthenticationProvider;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.SessionFileManager;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.session.SessionMonitorServiceFactory;
import blackboard.platform.monitor.session.impl.SessionMonitorImpl;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.SessionInvalidationFilter;
import blackboard.platform.tracking.TrackingEventManager;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.singleton.SingletonTimerTask;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * SessionInvalidationTask is a Task that can be scheduled via the Blackboard's task system.
 * invalidate orphaned/expired sessions.
 */
@BackendProcess
public class SessionInvalidationTask extends SingletonTimerTask implements BbSessionDef
{
  public static final String LOCK_ID = "bb.session.invalidation";
  
  private static final String SESSION_INACTIVE_TIMEOUT_INTERVAL = "session.inactive.timeout.interval";
  private static final String INVALID = "invalid";
  private static final String CHUNK_SIZE = "chunkSize";
  private static final String SESSIONS = "/sessions";
  /**
   * Default inactivity timeout in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000, which is the 180
   * minutes that _minutes starts at.
   */
  private static final Integer DEFAULT_TIMEOUT = 3 * 60 * 60 * 1000;  //3 hours default

  /**
   * LogService for logging
   */
  private LogService _log;

  /**
   * VirtualInstallationManager for retrieving virtual installation information.
   */
  private VirtualInstallationManager _viMgr;

  /**
   * ContextManager for setting the context.
   */
  private ContextManager _contextMgr;

  /**
   * The number of milliseconds as specified by the "invalid" task property.
   */
  private Integer _milliseconds;

  /**
   * The number of minutes since the last time a session had been "touched" (ie.
   * able to be valid,) indicating a forced invalidation.
   */
  private int _minutes = 180;

  /**
   * The number of database entries to invalidate with each SQL request.
   */
  private int _chunkSize = 1000;

  /**
   * a session singleton object for anonymous users
   */
  private BbSessionImpl _anonymousSession = null;

  /**
   * Constructor.
   */
  public SessionInvalidationTask()
  {
    super(LOCK_ID);
    _log = LogServiceFactory.getInstance();
    _viMgr = VirtualInstallationManagerFactory.getInstance();
    _contextMgr = ContextManagerFactory.getInstance();

    //handle anonymous user cases
    _anonymousSession = new BbSessionImpl();
    // Both hashes are set to the same fixed value so one shared session object can stand for every
    // anonymous user when their session folder is purged.
    _anonymousSession.setBbSessionIdMd5("anonymous");
    _anonymousSession.setBbSecureSessionIdMd5("anonymous");
  }

  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);
    Properties taskProps = td.getTaskProperties();
    // A missing "invalid" property falls back to DEFAULT_TIMEOUT, which is then stored as the
    // timeout.
    String invalid = taskProps.getProperty(INVALID, String.valueOf(DEFAULT_TIMEOUT));
    String chunk = taskProps.getProperty(CHUNK_SIZE, "1000");
    _milliseconds = getTimeout(invalid);
    // Integer division truncates, so 10,800,000 ms gives 10,800 s and then 180 minutes, while
    // anything under 60,000 ms gives 0 minutes.
    _minutes = (_milliseconds / 1000 /* seconds */) / 60 /* minutes */;
    
    try {
      // A non-numeric chunkSize leaves the earlier value in place, either 1000 or whatever an
      // earlier init call set.
      _chunkSize = Integer.valueOf(chunk);
    }
    catch (Exception e) {
      //nothing to do
    }

    try
    {
      // The timeout is written to the system registry even when it is the default, so
      // getSessionTimeout later returns what this task was configured with.
      setSessionTimeout(_milliseconds);
    }
    catch (PersistenceException | ValidationException e)
    {
      LogServiceFactory.getInstance().logWarning("Unable to store session timeout information", e);
    }
  }
  
  public static void setSessionTimeout(Integer timeout) throws PersistenceException, ValidationException
  {
    SystemRegistryEntryDbPersister persister = SystemRegistryEntryDbPersister.Default.getInstance();
    SystemRegistryEntry entry = new SystemRegistryEntry(SESSION_INACTIVE_TIMEOUT_INTERVAL, timeout.toString());
    // The old entry is deleted before the new one is persisted so only one row exists for the key;
    // if persist then fails, the key is left absent and readers get DEFAULT_TIMEOUT.
    persister.deleteByKey(SESSION_INACTIVE_TIMEOUT_INTERVAL);
    persister.persist(entry);
  }
  
  public static Integer getSessionTimeout() throws PersistenceException
  {
    SystemRegistryEntryDbLoader loader = SystemRegistryEntryDbLoader.Default.getInstance();
    
    // A missing registry entry yields DEFAULT_TIMEOUT, and an unparsable value falls back to the
    // same default through getTimeout.
    SystemRegistryEntry entry = loader.loadByKeyNoException(SESSION_INACTIVE_TIMEOUT_INTERVAL);
    if (null == entry)
    {
      return DEFAULT_TIMEOUT;
    }
    return getTimeout(entry.getValue());
  }
  
  private static Integer getTimeout(String value)
  {
    try
    {
      // Any parse failure, including null, falls back to DEFAULT_TIMEOUT rather than propagating.
      return Integer.valueOf(value);
    }
    catch (Exception e)
    {
      return DEFAULT_TIMEOUT;
    }
  }

  @Override
  public void execute() throws Exception
  {
    try
    {
      // Get all of the virtual installations.
      List<VirtualInstallation> vList = _viMgr.getAllVirtualInstallations();
      for (VirtualInstallation vInst : vList)
      {
        // Handle session invalidation for this virtual installation.
        handleSessionInvalidation(vInst);

        // Cleanup session directories of any session that was invalidated...
        // well not just orphaned sessions.
        handleCleanupForOrphanDirs(vInst);
      }

      // Runs once after all virtual installations have been handled, and outside any
      // per-installation context.
      purgeAnonymousSession();
    }
    catch (Throwable t)
    {
      // Thread death is rethrown; any other failure is only logged, so the next scheduled run
      // still happens.
      ExceptionUtil.checkForThreadDeath(t);
      _log.logError(getClass().getName(), t);
    }
  }

  /**
   * Handle the invalidation of invalid sessions for the specified virtual installation.
   * @param vInst A {@link VirtualInstallation} object to handle.
   */
  private void handleSessionInvalidation(VirtualInstallation vInst)
  {
    List<BbSession> sessions = null;
    Connection con = null;
    try
    {
      _contextMgr.setContext(vInst);
      BbSessionManagerServiceEx sessionManager = BbSessionManagerServiceExFactory.getInstance();

      con = ConnectionManager.getDefaultConnection();

      // The count is taken once up front and bounds the number of chunks; each chunk re-queries
      // the oldest expired rows, because the rows from the previous chunk have already been
      // deleted.
      int invalidSessionCount = getInvalidSessionCount(con);
      // With 2,500 expired sessions and a chunk size of 1000, the loop runs for j = 0, 1000 and
      // 2000, giving three queries.
      for (int j = 0; j < invalidSessionCount; j += _chunkSize)
      {
        Preconditions.checkState(con != null, "The retrieved connection is null");
        
        LoadInvalidSessionsQuery query = new LoadInvalidSessionsQuery(_chunkSize, _minutes);
        query.run(con);
        sessions = new QueryLoader<BbSession>().getResults(query);

        try
        {
          // If a filter throws, the unfiltered list is still processed.
          sessions = filterInvalidSessions(sessions);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("An error occurred while filtering invalid sessions", e);
        }

        TrackingEventManager mgr = TrackingEventManagerFactory.getInstance();
        SessionMonitorImpl monitor = (SessionMonitorImpl) SessionMonitorServiceFactory.getInstance().getMonitor();

        StringBuilder sb = new StringBuilder();
        
        int numSessions = sessions.size();
        for (int i = 0; i < numSessions; i++)
        {
          BbSessionImpl sessionImpl = (BbSessionImpl) sessions.get(i);

          // Under legacy authentication every expired session fires the legacy expire event and a
          // tracking event; otherwise only authenticated, non-guest sessions fire an event, and no
          // tracking event is posted.
          if (AuthenticationProviderManagerEx.Factory.getInstance().isUsingLegacyAuth())
          {
            AuthenticationEvent authEvent = new AuthenticationEvent(EventType.LegacySessionExpire, new Date(),
                sessionImpl.getUserName(), "User session expired.", LegacyAuthenticationProvider.getId(), sessionImpl);

            AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);

            TrackingEvent event = new TrackingEvent();
            event.setUserId(sessionImpl.getUserId());
            event.setType(TrackingEvent.Type.SESSION_TIMEOUT);
            event.setData(sessionImpl.getId().toExternalString());
            mgr.postTrackingEvent(event);
          
            if (monitor.isMonitoring())
            {
              monitor.handleSessionEnded(sessionImpl);
            }
          }
          else if (sessionImpl.isAuthenticated() && !(sessionImpl.getUserName().equals("guest")))
          {
            SessionManager sMgr = SessionManager.Factory.getInstance();
            AuthenticationProvider loginProvider = sMgr.getLoginAuthenticationProvider(sessionImpl);
            Id apId = ((loginProvider != null) ? loginProvider.getId() : null);
            AuthenticationEvent authEvent = new AuthenticationEvent(EventType.SessionExpire, new Date(), 
                sessionImpl.getUserName(), "User session expired.", apId, sessionImpl);

            AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);
          }
          
          // Ids are comma-joined to match the delimiter that RemoveSessionByIDsQuery passes to the
          // stored procedure.
          sb.append(sessionImpl.getBbSessionId()).append(",");
          
          //remove session files
          sessionManager.removeSessionFiles(sessionImpl);
          
          // Remove the collected sessions once the id list gets long or the last
          // session of this chunk has been handled.
          if(sb.length() > 7900 || (i == numSessions -1))
          {
            // A batch is flushed once the id string passes 7900 characters or the chunk's last
            // session is reached, so no single procedure argument grows without bound.
            new RemoveSessionByIDsQuery(sb.toString()).run();
            sb = new StringBuilder();
          }
        }
      }  
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      _log.logError("Error occurred while invalidating session entries.", t);
    }
    finally
    {
      // Retrieve the iterator result set if we can close it.
      if (sessions != null && sessions instanceof ResultSetDataList)
      {
        ((ResultSetDataList) sessions).close();
      }

      // Clean up.
      ConnectionManager.releaseDefaultConnection(con);
      // The context is released on every path, so the next installation's setContext starts clean.
      _contextMgr.releaseContext();
    }
  }

  /**
   * Runs invalid sessions through a filter that may handle some of these sessions prior to running the
   * invalidation code regularly.
   * @param sessions The collection of sessions to filter.
   * @return The filtered collection, or the original if no extensions were defined.
   */
  @SuppressWarnings("unchecked")
  private List<BbSession> filterInvalidSessions(List<BbSession> sessions)
  {
    ExtensionRegistry extReg = ExtensionRegistryFactory.getInstance();
    Collection<SessionInvalidationFilter> filters = extReg.getExtensions("blackboard.platform.sessionInvalidationFilter", false);
    for(SessionInvalidationFilter filter : filters)
    {
      // Filters run in registry order, each receiving the previous filter's output, so a filter
      // can drop sessions and keep them from being removed.
      sessions = filter.filterInvalidSessions(sessions);
    }
    return sessions;
  }
  
  /**
   * purge anonymous session dir
   */
  private void purgeAnonymousSession() throws PersistenceException {
    ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().purgeSessionFolder(_anonymousSession);
  }

  /**
   * Handles cleanup of session directories that exist without
   * a corresponding session in the database.
   * @param vInst A {@link VirtualInstallation} object to handle session dir cleanup for.
   */
  private void handleCleanupForOrphanDirs(VirtualInstallation vInst)
  {
    try
    {
      _contextMgr.setContext(vInst);
      
      // Start up the file system service to obtain the session directory root.
      FileSystemService fss = FileSystemServiceFactory.getInstance();
      SessionFileManager mgr = (SessionFileManager) fss.getFileManager(BbSessionImpl.DATA_TYPE);
      File sessionDirectoryRoot = mgr.getRootDirectory();
      
      //Load all available sessions
      FilteredDbObjectMap map = new FilteredDbObjectMap(SessionDAO.Factory.getInstance().getDbObjectMap(),
          new String[] { "id" });
      SimpleSelectQuery sessionLoadQuery = new SimpleSelectQuery(map);
      sessionLoadQuery.run();

      List<BbSession> sessions = new QueryLoader<BbSession>().getResults(sessionLoadQuery);
      
      Set<String> sessionSet = new HashSet<String>();

      // Collect existing session ids.
      for(BbSession session : sessions)
      {
        // Keys are stored as strings so they compare directly with ids parsed from directory
        // paths.
        sessionSet.add(String.valueOf(session.getBbSessionKey()));
      }

      // Traverse the sessions root directory and clean up any unused
      // sessions that have been orphaned.
      cleanupSessionDirs(sessionSet, sessionDirectoryRoot);
    }//try
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      _log.logError("Error occurred while invalidating session entries.", t);
    }
    finally
    {      
      _contextMgr.releaseContext();
    }
  }

  /**
   * Recurse through the directory structure looking for session directories that
   * do not have a corresponding session id in the passed set.
   * @param sessionSet Set of active session ids.
   * @param rootDir [in] Directory root to start searching under.
   */
  private void cleanupSessionDirs(Set<String> sessionSet, File rootDir)
  {
    if(!rootDir.exists())
      return;
    
    if(!rootDir.isDirectory())
    {
      _log.logWarning("Session directory " + rootDir + " is not a directory!");
      return;
    }
      
    File[] directoryListing = rootDir.listFiles();
    if(null == directoryListing)
    {
      _log.logError("Error reading session entries from " + rootDir);
      return;
    }
      
    for(File dir : directoryListing)
    {
      // Determine if we're traversing the directory structure for session.
      boolean isOnSessionPath = onSessionPath(dir);
      // Single-digit directories (0 to 9) are descended into first; their emptied shells may then
      // be removed by the delete further down.
      if(isOnSessionPath) cleanupSessionDirs(sessionSet, dir);
      
      if(dir.getName().equals("session"))
      {
        String sessionId = parseSessionId(dir);
        if (null == sessionId)
        {
          _log.logError("Could not retrieve session id from " + dir.toString());
        }
        else if(sessionSet.contains(sessionId))
        {
          // A directory whose session still exists is kept; one whose id cannot be parsed falls
          // through and is deleted.
          continue;
        }
        
        if(!FileUtil.delete(dir))
        {
          _log.logWarning("Failed to delete orphaned session directory " + dir.getAbsolutePath());
        }
      }
      
      // Only work to do if this is a directory that isn't a session.
      else if(!dir.delete() && !isOnSessionPath)
      {
        _log.logInfo("Failed to delete non-session directory " + dir.getAbsolutePath());
      }
    }//foreach dir
  }
  
  /**
   * Parse session id from the given File.
   * @param dir [in] File object to get name of.
   * @return Session id parsed from the File.
   */
  private String parseSessionId(File dir)
  {
    // Backslashes are normalized so Windows paths parse the same way as others.
    String name = dir.toString().replace('\\', '/');

    int startIdx = name.indexOf(SESSIONS);
    if (-1 == startIdx) 
    {
      return null;
    }

    startIdx += SESSIONS.length();

    int endIdx = name.indexOf("/session", startIdx);
    if (-1 == endIdx)
    {
      return null;
    }

    // The digit directories between "/sessions" and "/session" make up the id, e.g.
    // ".../sessions/1/2/3/session" gives "123".
    return name.substring(startIdx, endIdx).replaceAll("/", "");
  }

  /**
   * Check if the File is a directory that belongs on the session path structure.
   * This is, this is an 0-9 directory.
   * @param dir [in] File object to check.
   * @return True if this - is a directory on the session path structure.
   */
  private boolean onSessionPath(File dir)
  {
    try 
    {
      // Names such as "05" or "-0" parse into the 0 to 9 range too.
      Integer i = Integer.parseInt(dir.getName());
      return (i >= 0 && i <= 9);
    }
    catch(NumberFormatException nfe)
    {}
    
    return false;
  }

  /**
   * Returns the number of expired sessions that will be retrieved.
   *
   * @param conn [in] A {@link Connection} object to load with.
   * @return The number of invalid sessions that were found.
   * @throws Exception Thrown in the case of issues.
   */
  private int getInvalidSessionCount(Connection conn) throws Exception
  {
    LoadInvalidSessionsCountQuery query =
      new LoadInvalidSessionsCountQuery(_minutes);
    query.run(conn);

    return query.getCount();
  }

  /**
   * Retrieve a count of all expired sessions.
   */
  private static class LoadInvalidSessionsCountQuery extends SelectQuery
  {
    /**
     * Minutes since the last time a session was valid.
     */
    private final int _minutes;

    /**
     * Holds our cached count result.
     */
    private int _count = -1;

    /**
     * Constructor.
     * @param minutes The number of minutes for the session to have expired at.
     */
    public LoadInvalidSessionsCountQuery(int minutes)
    {
      _minutes = minutes;
    }

    /**
     * @see blackboard.persist.impl.DbQuery#prepareStatement(java.sql.Connection) 
     */
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder("SELECT count(1) key_count FROM sessions WHERE ");
      DbTypeFunctions functions = _bbDatabase.getType().getFunctions();
      sql.append(functions.timestampOlderThanNMinutes("timestamp"));

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      DbUtil.setInteger(stmt, 1, _minutes);
      return stmt;
    }
    
    /**
     * @see blackboard.persist.impl.DbQuery#processRow(java.sql.ResultSet)
     */
    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      // Cache the value for reference later.
      _count = DbUtil.getInteger(rst, "key_count");
      // The count is taken from the named column and also added as a result; callers read
      // getCount, which stays -1 if no row was processed.
      addResult(rst.getInt(1));
    }

    /**
     * Returns the cached counted results.
     * @return The cached counted results.
     */
    protected int getCount()
    {
      return _count;
    }
  }//LoadInvalidSessionsCountQuery

  /**
   * This class is responsible for loading the list of sessions that should be invalidated
   * from the database.
   */
  protected static class LoadInvalidSessionsQuery extends UnmarshallSelectQuery
  {
    /**
     * The session fields to retrieve with this query.
     */
    private final static String FIELDS[] =
    {
      "id",
      "UserId",
      "UserName",
      "IdHash",
      "IdSecureHash"
    };
    
    /**
     * Size of the chunk that this class will query for.
     */
    private int _queryChunkSize;
    
    /**
     * Number of minutes to query for.
     */
    private int _minutes;

    /**
     * Constructs an instance of this class to retrieve a list of invalid sessions.
     * @param queryChunkSize [in] The chunkSize to inject into the query.
     * @param minutes Number of minutes to query for.
     */
    public LoadInvalidSessionsQuery(int queryChunkSize, int minutes)
    {
      _queryChunkSize = queryChunkSize;
      _minutes = minutes;
    }

    /**
     * @see blackboard.persist.impl.UnmarshallSelectQuery#prepareStatement(java.sql.Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      DbType dbType = getBbDatabase().getType();
      DbTypeFunctions functions = dbType.getFunctions();
      DbTypeLimit limit = dbType.getLimit();
      
      StringBuilder sql = new StringBuilder("SELECT ");
      sql.append("user_id_pk1, session_id, user_id, timestamp, ");
      sql.append("md5, secured_md5 ");
      sql.append("FROM sessions WHERE ");
      sql.append(functions.timestampOlderThanNMinutes("timestamp"));
      // Oldest first, so each chunk takes the sessions that have been expired longest.
      sql.append(" ORDER BY timestamp ASC");
      
      QueryParameter param = new QueryParameter(this, _minutes, Optional.absent());
      List<QueryParameter> params = Lists.newArrayList(param);
      
      // Only the first _queryChunkSize rows from offset 0 are fetched; later chunks rely on the
      // earlier rows having been removed.
      return limit.prepareLimitStatement(sql.toString(), params, con, 0, _queryChunkSize);
    }

    /**
     * @see blackboard.persist.impl.UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(new FilteredDbObjectMap(SessionDAO.Factory.getInstance().getDbObjectMap(), FIELDS), "");
    }
  }//LoadInvalidSessionsQuery

  /**
   * Remove the session and its related content from database by session Ids.
   */
  private static class RemoveSessionByIDsQuery extends StoredProcedureQuery
  {
    final String _sessionIds;
    
    public RemoveSessionByIDsQuery(String sessionIds)
    {
      super("sessions_batch_rm");
      _sessionIds = sessionIds;
      // With null ids the session_ids parameter is not registered at all, so only the delimiter is
      // passed.
      if (_sessionIds != null)
      {
        addInputParameter("session_ids");
      }
      addInputParameter("strDelimiter");
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      if (_sessionIds != null)
      {
        DbUtil.setString(stmt, getColumnPosition("session_ids"), _sessionIds);
      }
      DbUtil.setString(stmt, getColumnPosition("strDelimiter"), ",");
    }

  } // RemoveSessionByIDsQuery
}//SessionInvalidationTask
