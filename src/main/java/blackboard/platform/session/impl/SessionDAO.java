package blackboard.platform.session.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionType;
import blackboard.util.CalendarUtil;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAO for sessions
 *
 *
 */
public class SessionDAO extends SimpleDAO<BbSessionImpl> implements BbSessionDef
{
  /**
   * Singleton; the constructor is private, so this factory is the only way to reach the DAO.
   */
  public static IFactory<SessionDAO> Factory=SingletonFactory.getFactory(new SessionDAO());

  /**
   * Second map over the same table carrying just the id and timestamp, so an access-time update
   * writes only the timestamp column.
   */
  private final DbObjectMap _updateTimestampMap = new DbBbObjectMap(BbSessionImpl.class, "sessions");

  private SessionDAO()
  {
    super(buildMap());

    _updateTimestampMap.addMapping(new IdMapping("id", BbSessionImpl.DATA_TYPE, "session_id",
        Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    _updateTimestampMap.addMapping(new CalendarMapping("Timestamp", "timestamp",
        Mapping.Use.NONE, Mapping.Use.INPUT, false));
  }

  /**
   * Full session mapping. Timestamp is neither written nor read through this map, so only
   * _updateTimestampMap changes it.
   */
  private static DbObjectMap buildMap()
  {
    DbObjectMap result = new DbBbObjectMap(BbSessionImpl.class, "sessions");

    result.addMapping(new IdMapping("id", BbSessionImpl.DATA_TYPE, "session_id",
                          Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    result.addMapping(new StringMapping("UserName", "user_id",
                          Mapping.Use.NONE, Mapping.Use.INPUT, false, true));
    result.addMapping(new StringMapping("IdHash", "md5",
                          Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    result.addMapping(new StringMapping("IdSecureHash", "secured_md5",
                          Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    result.addMapping(new StringMapping("BatchUid", "batch_uid",
                          Mapping.Use.NONE, Mapping.Use.INPUT, false, true));
    result.addMapping(new CalendarMapping("Timestamp", "timestamp",
                          Mapping.Use.NONE, Mapping.Use.NONE, false));
    result.addMapping(new StringMapping("OneTimeToken", "one_time_token",
                          Mapping.Use.NONE, Mapping.Use.INPUT, false));
    result.addMapping(new IdMapping("UserId", User.DATA_TYPE, "user_id_pk1",
                          Mapping.Use.NONE, Mapping.Use.INPUT, false));
    result.addMapping(new IntegerMapping("UserIdPk2", "user_id_sos_id_pk2",
                          Mapping.Use.NONE, Mapping.Use.INPUT, false));
    result.addMapping(new StringMapping("Fingerprint", "fingerprint",
        Mapping.Use.NONE, Mapping.Use.INPUT, false));
    result.addMapping(new StringMapping("FileServerHash", "file_server_md5",
                          Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    result.addMapping(new StringMapping("FileOneTimeHash", "file_one_time_md5",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    return result;
  }

  public DbObjectMap getDbObjectMap()
  {
    return getDAOSupport().getMap();
  }

  /**
   * Insert the specified session
   *
   * @param session
   */
  public void insertSession(BbSessionImpl session)
  {
    InsertProcedureQuery query = new InsertProcedureQuery(getDAOSupport().getMap(), session);
    getDAOSupport().execute(query);
  }

  /**
   * Update the specified session
   *
   * @param session
   */
  public void updateSession(BbSessionImpl session)
  {
    try
    {
      persist(session);
    }
    finally
    {
      // The cache is flushed even if persist throws, so stale entries are not served.
      BbSessionCache.getInstance().flush(session);
    }
  }

  /**
   * Remove the specified session
   *
   * @param session
   */
  public void removeSession(BbSession session)
  {
    BbSessionCache cache = BbSessionCache.getInstance();
    // The cache is flushed by md5 before the row is deleted.
    cache.flushByMd5(session.getBbSessionIdMd5());
    RemoveSessionQuery query = new RemoveSessionQuery(session);
    getDAOSupport().execute(query);
  }

  /**
   * Load the Session from the database
   *
   * @param hash the value of the md5 column to use for the query
   * @param secured denotes if the secured column should be used
   *
   * @return the session loaded from the database, if it exists
   */
  public BbSessionImpl loadSession(String hash, boolean secured)
  {
    // Looks up only the normal or secure hash; a file-server hash is no session cookie.
    return loadSession(hash, (secured ? BbSessionType.Secure : BbSessionType.Normal));
  }

  /**
   * Load the Session from the database
   *
   * @param hash the value of the md5 column to use for the query
   * @param sessionType the type of the session to load
   *
   * @return the session loaded from the database, if it exists
   */
  public BbSessionImpl loadSession(String hash, BbSessionType sessionType)
  {
    // File types use FileServerHash, secure types IdSecureHash, and all others IdHash.
    String hashType = ((sessionType.isFileType())
                        ? "FileServerHash"
                        : (sessionType.isSecureType()
                              ? "IdSecureHash"
                              : "IdHash"));

    try
    {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
      query.addWhere(hashType, hash);
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException kfe)
    {
      return null;
    }
  }

  /**
   * Load the file server session from the database
   *
   * @param hash the hash of the file server session to be loaded
   *
   * @return the {@link BbSession}, if found; null otherwise
   */
  public BbSessionImpl loadFileServerSession(String hash)
  {
    return loadSession(hash, BbSessionType.FileServer);
  }

  /**
   * Load the one time file server session from the database
   *
   * @param hash the hash of the one time file server session to be loaded
   *
   * @return the {@link BbSession}, if found; null otherwise
   */
  public BbSessionImpl loadFileServerSessionOneTime(String hash)
  {
    try
    {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
      query.addWhere("FileOneTimeHash", hash);
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException kfe)
    {
      return null;
    }
  }

  /**
   * Load the sessions accessed within the session timeout
   *
   * @return the list of active sessions
   */
  @SuppressWarnings("unchecked")
  public List<BbSession> loadActiveSessions()
  {
    try
    {
      Timestamp ts = new Timestamp (System.currentTimeMillis() - SessionInvalidationTask.getSessionTimeout());
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
      query.addDateAfterWhere("Timestamp",CalendarUtil.timestampToCalendar(ts));
      query.run();
      QueryLoader<BbSession> loader = new QueryLoader<BbSession>();

      return loader.getResults(query);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logWarning("", e);
    }

    return new ArrayList<BbSession>();
  }

  /**
   * Updates the session's last access timestamp if the interval since last access
   * exceeds the minimum interval.
   *
   * @param session BbSessionImpl object to be updated
   * @param sessionAccessUpdateMinInterval the update interval setting in milliseconds
   */
  public void updateSessionAccessTime(BbSessionImpl session, long sessionAccessUpdateMinInterval)
  {
    long lastAccessTime = session.getLastAccessTimeMillis();

    // Calculate speculative lastAccessTime for current request, without modifying the session yet
    long currentTime = new Date().getTime();

    // update session timestamp if access update interval has been exceeded since previous access
    if (sessionAccessUpdateMinInterval < (currentTime - lastAccessTime))
    {
      // The new time is set first so the update query writes it; if the write fails, the old time
      // is restored.
      session.setLastAccessTimeMillis(currentTime);
      try
      {
        persistSessionAccessTime(session);
      }
      catch (Exception ex)
      {
        session.setLastAccessTimeMillis(lastAccessTime);
        LogServiceFactory.getInstance().logError("Error updating sessions.timestamp", ex);
      }
      finally
      {
        // Flushed in every case, so the cache never holds a time the database does not.
        BbSessionCache.getInstance().flush(session);
      }
    }
  }

  /**
   * Protected method which manages the database facility to update a session
   * @param session BbSessionImpl object to be updated
   */
  protected void persistSessionAccessTime(BbSessionImpl session)
  {
    UpdateQuery query = new UpdateQuery(_updateTimestampMap, session);
    getDAOSupport().execute(query);
  }

  /**
   * Inner class to handle session removal
   */
  private static class RemoveSessionQuery extends StoredProcedureQuery
  {

    private static final String PARAM_LIST[] =
      { "p1" }
  ;

    private final BbSession _session;

    public RemoveSessionQuery(BbSession session)
    {
      super("sessions_rm", PARAM_LIST);
      _session = session;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Passes the session key, the id widened to long, as the one parameter of sessions_rm.
      DbUtil.setLong(stmt, 1, _session.getBbSessionKey());
    }
  }
}
