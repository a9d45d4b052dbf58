package blackboard.platform.session.impl;

import blackboard.base.InitializationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.SessionManager;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.SessionFileManager;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.servlet.RequestContextUtil;
import blackboard.platform.servlet.RequestSessionFilter;
import blackboard.platform.servlet.SessionCookieUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionType;
import blackboard.util.FileUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.UuidFactory;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Session service that resolves, creates and removes sessions and keeps per-session string keys
 * and objects in caches. String keys also go to the database unless the attribute cache is
 * persistent.
 */
public class BbSessionManagerServiceImpl implements BbSessionManagerServiceEx
{

  /*
   * Request header that, when set to "true", keeps the session access time from being updated while loading the
   * session.
   */
  public static final String SUPPRESS_SESSION_TIMESTAMP_UPDATE_HEADER = "Suppress-Session-Timestamp-Update";

  /**
   * value stored in the caches in place of null, since the caches cannot hold a real null.
   */
  protected static final String NULL_CACHE_VALUE = "___NULL___";

  /**
   * Setting for controlling how often session access time should be updated in database
   */
  private static final String SESSION_ACCESS_TIME_MIN_UPDATE_INTERVAL = "bbconfig.session.access_time.minimum_update_interval";

  public static final String BSESSION_MD5 = "bsession_md5";
  private static final String REQUEST_KEY = "bb-session-key";

  private static final String FINGERPRINT_IP_FILTER_FILE = "config/bb-session-fingerprint-excluded-addresses.txt";

  private final BbSessionAttributeCache<String> _sessionAttributeCache;
  /** contains objects that cannot be stored in session attribute */
  private final BbSessionAttributeCache<Object> _sessionObjectCache;
  private final SessionKeyDAO _sessionKeyDao;

  private LogService _log;
  private SessionFingerprintHelper _fingerprintHelper;
  private long _sessionAccessUpdateMinInterval;
  private Log _sessionFingerprintLog;

  /**
   * Session key that marks "no real session". safeGetSession() creates a new session when
   * getSession() returns a session with this key.
   */
  final static int NO_SESSION = -1;

  private final static String LOAD_ALL_PERFORMED_ONCE_KEY = "BbSessionManagerServiceImpl.load.all.performed.once";
  /** simulate boolean in string keys */
  private final static String LOADED_ONCE_VALUE = "true";

  public BbSessionManagerServiceImpl()
  {
    _sessionKeyDao = SessionKeyDAO.Factory.getInstance();
    this._sessionAttributeCache = new BbSessionAttributeCache<String>("blackboard.BbSessionAttributeCache");
    this._sessionObjectCache = new BbSessionAttributeCache<Object>("blackboard.BbSessionObjectCache");
  }

  /**
   * Constructor taking its collaborators directly, used by unit tests. Normal runtime usage employs the default
   * constructor above.
   *
   * @param sessionKeyDao
   *          The session key DAO instance.
   * @param sessionAttributeCache
   *          A cache for session attributes
   * @param sessionObjectCache
   *          a cache for session objects
   */
  BbSessionManagerServiceImpl(SessionKeyDAO sessionKeyDao, BbSessionAttributeCache<String> sessionAttributeCache,
      BbSessionAttributeCache<Object> sessionObjectCache)
  {
    this._sessionKeyDao = sessionKeyDao;
    this._sessionAttributeCache = sessionAttributeCache;
    this._sessionObjectCache = sessionObjectCache;
  }

  @Override
  public BbSession getSession(HttpServletRequest request)
  {
    // The first lookup stores its result, including NullSession, under REQUEST_KEY, so each later
    // call in the same request returns it without reloading or re-checking the fingerprint.
    BbSession session = (BbSession) request.getAttribute(REQUEST_KEY);
    if (session != null)
    {
      // only look up the session once per request.
      return session;
    }
    try
    {
      session = loadSession(request);

      if (_fingerprintHelper.shouldFingerprintSession(session))
      {
        String fingerprint = _fingerprintHelper.constructFingerprint(request);
        if (!_fingerprintHelper.validFingerprint(session, fingerprint))
        {
          SessionFingerprintHelper.Action action = _fingerprintHelper.getFingerprintActionSetting();

          StringBuilder logMsg = new StringBuilder("Session fingerprint changed. ");
          logMsg.append("sessionId = ").append(session.getBbSessionKey()).append(", sessionIdMd5 = ")
              .append(session.getBbSessionIdMd5()).append(", userName = ").append(session.getUserName())
              .append(", userPk1 = ").append(session.getUserId().toExternalString()).append(", ip = ")
              .append(request.getRemoteAddr()).append(", userAgent = \"").append(request.getHeader("User-Agent"))
              .append("\"");
          _sessionFingerprintLog.logInfo(logMsg.toString());

          // An action other than these two only writes the log line and keeps the session.
          // logAndInvalidate affects only this request's result; the stored session row is left
          // unchanged.
          switch (action)
          {
            case log:
              // Storing the new fingerprint means the next request from the same client matches
              // and is not logged again.
              storeSessionFingerprint(session, fingerprint);
              break;
            case logAndInvalidate:
              session = NullSession.INSTANCE;
              break;
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any failure while loading or fingerprinting, including a missing session, gives the caller
      // NullSession rather than an exception.
      _log.logInfo("Error loading session", e);
      session = NullSession.INSTANCE;
    }
    if (session == null)
      session = NullSession.INSTANCE;

    // store this on the request so that we don't have to look up the session
    // each time this is called.
    setSession(request, session);
    return session;
  }

  private void storeSessionFingerprint(BbSession session, String fingerprint)
  {
    BbSessionImpl sessionImpl = (BbSessionImpl) session;
    sessionImpl.setFingerprint(fingerprint);

    SessionDAO.Factory.getInstance().updateSession(sessionImpl);
  }

  @Override
  public void setSession(HttpServletRequest request, BbSession session)
  {
    // Only real sessions without a course context get a fresh RequestContextImpl. The cast assumes
    // any session whose key is not NO_SESSION is a BbSessionImpl.
    if ((session != null) && (session.getBbSessionKey() != NO_SESSION) && (session.lookupCourseContext(request) == null))
    {
      BbSessionImpl bbSessionImpl = (BbSessionImpl) session;
      bbSessionImpl.setContext(new RequestContextImpl());
    }
    request.setAttribute(REQUEST_KEY, session);
  }

  @Override
  public BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response)
  {
    return safeGetSession(request, response, null, null, "Public safeGetSession call");
  }

  @Override
  public BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response, User user,
      AuthenticationProvider authProvider, String logMessage)
  {
    BbSession session = getSession(request);
    if (session.getBbSessionKey() == NO_SESSION)
    {
      session = createSession(request, response, user, authProvider, logMessage);
      // if the session has been created, update the servlet request
      // so that the user information can be accessed by other components
      // that we call.
      setSession(request, session);

      // The client cache cookie is regenerated only when a new session is created, not on every
      // call.
      setClientCacheGUIDCookie(request, response);
    }
    return session;
  }

  /**
   * Retrieves a session list marked as active.
   * 
   * @return The list of active sessions
   */
  @Override
  public List<BbSession> getActiveSessionList()
  {
    return SessionDAO.Factory.getInstance().loadActiveSessions();
  }

  /**
   * Creates and sets the web_client_cache_guid cookie with a newly generated UUID.
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   */
  private void setClientCacheGUIDCookie(HttpServletRequest request, HttpServletResponse response)
  {
    if (response != null)
    {
      String clientCacheGUID = UuidFactory.createFormattedUuid();
      RequestUtil.setCookie(request, response, "web_client_cache_guid", clientCacheGUID, request.isSecure());
    }
  }

  public BbSession createSession(HttpServletRequest request, HttpServletResponse response, User user,
      AuthenticationProvider authProvider, String logMessage)
  {
    BbSession session = createSession();
    try
    {
      // With fingerprinting enabled, this casts to BbSessionImpl and writes the session. A
      // NullSession from createSession() or a write failure both end here and return NullSession.
      generateSessionFingerprint(request, session);
    }
    catch (Exception e)
    {
      _log.logInfo("Could not create session. Return NullSession.INSTANCE", e);
      return NullSession.INSTANCE;
    }
    // If the user object exists, it is in a valid state, and the id is valid, then bind the user
    // information to the session.
    if ((user != null) && (Id.isValid(user.getId())))
    {
      // bind session and user
      SessionManager.Factory.getInstance().attachUserToSession(user, authProvider, session, logMessage, request);

      // bind our context manager since user and session maybe use outside of the authentication context.
      ContextImpl context = (ContextImpl) ContextManagerFactory.getInstance().getContext();
      context.setUser(user);
      context.setSession(session);
    }

    // If the response exists, add the session cookie to the response.
    if (response != null)
    {
      SessionCookieUtil.addSessionCookie(request, response, session);
    }
    // Now, put the session in the request as an attribute.
    request.setAttribute("int-session-id", String.valueOf(session.getBbSessionKey()));
    return session;
  }

  @Override
  public BbSession createSession()
  {
    BbSessionImpl session = null;
    // Create the new session.
    try
    {
      session = new BbSessionImpl();

      // Each of the four hashes comes from its own fresh UUID, so knowing one gives no way to
      // derive the others.
      session.setBbSessionIdMd5(generateSessionHash());
      session.setBbSecureSessionIdMd5(generateSessionHash());
      session.setBbFileServerSessionIdMd5(generateSessionHash());
      session.setBbFileOneTimeSessionIdMd5(generateSessionHash());

      SessionDAO.Factory.getInstance().insertSession(session);
      return session;
    }
    catch (Exception e)
    {
      _log.logInfo("Could not create session. Return NullSession.INSTANCE", e);
      return NullSession.INSTANCE;
    }
  }

  @Override
  public void generateSessionFingerprint(HttpServletRequest request, BbSession session)
  {
    if (_fingerprintHelper.isFingerprintingEnabled())
    {
      String fingerprint = _fingerprintHelper.constructFingerprint(request);
      storeSessionFingerprint(session, fingerprint);
    }
  }

  @Override
  public void removeSession(BbSession session)
  {
    try
    {
      // Files go first, while the session row still exists. removeSessionFiles() catches its own
      // errors, so a file failure never stops the row removal.
      removeSessionFiles(session);
      SessionDAO.Factory.getInstance().removeSession(session);
    }
    catch (Exception e)
    {
      _log.logWarning("Could not delete session: " + session.getBbSessionKey(), e);
    }
  }

  @Override
  public void removeSessionFiles(BbSession session)
  {
    try
    {

      // get all of the uploaded docs in this session and remove their
      // private docs.
      if (session instanceof BbSessionImpl)
      {
        BbSessionImpl sessionImpl = (BbSessionImpl) session;
        SessionFileManager mgr = (SessionFileManager) FileSystemServiceFactory.getInstance().getFileManager(
            BbSessionImpl.DATA_TYPE);

        // Only delete the session directory if it exists
        if (mgr.isSessionDirExist(sessionImpl.getId()))
        {
          File sessionDirectory = session.getSessionDirectory();
          if (!FileUtil.delete(sessionDirectory))
          {
            _log.logWarning("Failed to delete timed out session directory " + sessionDirectory.getAbsolutePath());
          }
        }
        // Purge the private document folder of this session
        ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().purgeSessionFolder(sessionImpl);
      }

    }
    catch (Exception e)
    {
      _log.logWarning("Could not delete session files for session: " + session.getBbSessionKey(), e);
    }

  }

  @VisibleForTesting
  BbSessionImpl loadSession(HttpServletRequest request) throws PersistenceException
  {

    boolean secured = request.isSecure();
    String hash = findSessionHash(request, secured);
    if (null == hash)
    {
      return null; // ignore invalid session
    }

    String suppressTimestampUpdateHeader = request.getHeader(SUPPRESS_SESSION_TIMESTAMP_UPDATE_HEADER);
    // Only the header value "true", in any letter case, suppresses the update. An absent or other
    // value leaves it on.
    boolean suppressTimestampUpdate = StringUtil.notEmpty(suppressTimestampUpdateHeader)
        && suppressTimestampUpdateHeader.equalsIgnoreCase("true");

    BbSessionImpl session = loadSession(hash, secured, !suppressTimestampUpdate);
    // A hash not found as a normal or secure session is retried as a file server hash, but only
    // for file server requests.
    if (session == null && RequestContextUtil.get().isFileServerRequest(request))
    {
      session = loadSession(hash, BbSessionType.FileServer, !suppressTimestampUpdate);
    }

    return session;
  }

  @Override
  public BbSessionImpl loadSession(String hash, boolean secured, boolean updateAccessTime) throws PersistenceException
  {
    BbSessionCache cache = BbSessionCache.getInstance();

    BbSessionImpl session = secured ? cache.getBySecureMd5(hash) : cache.getByMd5(hash);
    // A cache hit skips the access-time update entirely. The DAO applies the update at most once
    // per _sessionAccessUpdateMinInterval milliseconds.
    if (session == null)
    {
      session = SessionDAO.Factory.getInstance().loadSession(hash, secured);
      if (session != null && updateAccessTime)
      {
        SessionDAO.Factory.getInstance().updateSessionAccessTime(session, _sessionAccessUpdateMinInterval);
        // Sessions loaded with the update suppressed are not cached, so the next normal request
        // reads the database and updates the time.
        cache.put(session);
      }
    }

    return session;
  }

  public BbSessionImpl loadSession(String hash, BbSessionType type, boolean updateAccessTime)
  {
    BbSessionCache cache = BbSessionCache.getInstance();

    BbSessionImpl session = null;

    if (type == BbSessionType.FileServer)
      session = cache.getByFileMd5(hash);
    else if (type == BbSessionType.Secure)
      session = cache.getBySecureMd5(hash);
    else
      session = cache.getByMd5(hash);

    if (session == null)
    {
      session = SessionDAO.Factory.getInstance().loadSession(hash, type);
      if (session != null && updateAccessTime)
      {
        SessionDAO.Factory.getInstance().updateSessionAccessTime(session, _sessionAccessUpdateMinInterval);
        cache.put(session);
      }
    }

    return session;
  }

  @Override
  public String generateSessionHash()
  {
    return SecurityUtil.getHashValue(UuidFactory.createFormattedUuid());
  }

  @VisibleForTesting
  String findSessionHash(HttpServletRequest req, boolean secured)
  {
    // In order of priority,
    // 1. the cookie
    String sessionHash = RequestSessionFilter.getSessionHash(req, secured);
    if (null != sessionHash)
    {
      return sessionHash;
    }
    // The request parameter and the URL-embedded id are accepted only on non-secure requests.
    // Secure requests rely on the cookie or the one-time file hash.
    if (!secured)
    {
      // 2. the parameter
      String sessionId = req.getParameter(BSESSION_MD5);
      if (sessionId != null && sessionId.length() > 0)
        return sessionId;

      // 3. the url
      sessionId = UrlUtil.getEmbeddedSessionId(req.getRequestURI());
      if (StringUtil.notEmpty(sessionId))
        return sessionId;
    }

    // 4. The filehash
    if (RequestContextUtil.get().isFileServerRequest(req))
    {
      String fileHash = UrlUtil.getRequestParameter(req, "f_hash");
      String oneTimeHash = UrlUtil.getRequestParameter(req, "one_hash");

      if (StringUtil.notEmpty(fileHash) && StringUtil.notEmpty(oneTimeHash))
      {
        BbSessionImpl session = SessionDAO.Factory.getInstance().loadFileServerSessionOneTime(fileHash);
        // A session found by f_hash must also hold one_hash as a key. The key's value is the time
        // it was issued.
        Map<String, String> keys = loadKeys(session);
        if (keys.containsKey(oneTimeHash))
        {
          String value = keys.get(oneTimeHash);

          /*
           * For WebDAV X-ID requests the one-time hash is kept, so it stays usable for the rest of the request.
           */
          if (!req.getContextPath().startsWith("/bbcswebdav") || !req.getRequestURI().contains("/xid-"))
          {
            // Remove the key so that it cannot be reused
            removeKey(session, oneTimeHash);
          }

          try
          {
            // The value must be in the default DateFormat of this JVM's locale. A value that fails
            // to parse falls through to null.
            Date expiry = DateFormat.getInstance().parse(value);
            Date now = new Date();
            // The hash stays valid for 15 minutes after issue: 15 * 60 * 1000 = 900,000 ms. At
            // exactly that instant or later it is rejected.
            expiry.setTime(expiry.getTime() + (15 * 60 * 1000));
            if (!now.before(expiry))
            {
              return null;
            }
            if (secured)
              return session.getBbSecureSessionIdMd5();
            else
              return session.getBbSessionIdMd5();
          }
          catch (ParseException e)
          {
            // If the one hash parameter can't be parsed, ignore it
          }
        }
      }
    }
    return null;
  }

  @Override
  public void serviceInit(ConfigurationService config)
  {
    _log = LogServiceFactory.getInstance();
    _sessionFingerprintLog = _log.getConfiguredLog("session");

    try
    {
      // If the excluded-address file cannot be resolved, the helper is built without it instead of
      // failing startup.
      _fingerprintHelper = new SessionFingerprintHelper(config.resolveFile(FINGERPRINT_IP_FILTER_FILE, true));
    }
    catch (InitializationException e)
    {
      _fingerprintHelper = new SessionFingerprintHelper();
    }

    // how frequently should access time be updated in the session? The default is 5 minutes
    try
    {
      String interval = config.getBbProperty(SESSION_ACCESS_TIME_MIN_UPDATE_INTERVAL);
      // The property is in seconds. A missing or non-numeric value falls back to 300 s, and 300 *
      // 1000 = 300,000 ms after the conversion below.
      _sessionAccessUpdateMinInterval = Long.parseLong(interval);
    }
    catch (Exception e)
    {
      _sessionAccessUpdateMinInterval = 300L;
    }
    _sessionAccessUpdateMinInterval *= 1000L;
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return BbSessionManagerService.class;
  }

  @Override
  public void serviceStartup()
  {
  }

  @Override
  public void storeKey(String name, String value, BbSessionImpl session)
  {
    Preconditions.checkNotNull(name); // allow null value
    Preconditions.checkNotNull(session);

    long sessionKey = session.getBbSessionKey();

    // check if there is no change in value for this key, if no change, shortcut the operation
    String cachedValue = _sessionAttributeCache.get(sessionKey, name);
    // A null value never takes this shortcut, because a stored null is cached as NULL_CACHE_VALUE,
    // which never equals null.
    if (null != cachedValue && cachedValue.equals(value))
      return;

    // check if value has changed for key, save to datastore if it has.
    // flush all caches to ensure latest value will be loaded when next needed in any memory location
    flushAttributeInCache(sessionKey, name);
    putAttributeToCache(sessionKey, name, value);

    // if persistent, DAO is equivalent to the cache
    if (!_sessionAttributeCache.isPersistent())
    {
      // The database is written only when the cache is not persistent; a persistent cache already
      // is the store.
      _sessionKeyDao.storeKey(name, value, session);
    }
  }

  @Override
  public void removeKey(BbSession session, String name)
  {
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(name);

    _sessionAttributeCache.flush(session.getBbSessionKey(), name);

    if (!_sessionAttributeCache.isPersistent())
    {
      _sessionKeyDao.removeKey(session, name);
    }
  }

  @Override
  public void removeAllKeys(BbSession session)
  {
    Preconditions.checkNotNull(session);

    _sessionAttributeCache.flushAll(session.getBbSessionKey());

    if (!_sessionAttributeCache.isPersistent())
    {
      _sessionKeyDao.removeAllKeys(session);
    }
  }

  @Override
  public String loadKey(BbSessionImpl session, String key)
  {
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(key);

    long sessionKey = session.getBbSessionKey();

    // synchronize on the session so that loading its keys into the cache doesn't race
    synchronized (session)
    {
      String value = _sessionAttributeCache.get(sessionKey, key);
      // With a persistent cache, a miss means the key does not exist, so the database is not
      // consulted.
      if (null == value && !_sessionAttributeCache.isPersistent())
      {
        value = conditionalLoadSingleKey(sessionKey, session, key);

        /** put everything in memory cache even if keys are actually missing */
        if (value == null)
        {
          // A missing key is cached as NULL_CACHE_VALUE, so later lookups for it stay in memory
          // instead of querying again.
          putAttributeToCache(sessionKey, key, null);
        }
      }
      else
      {
        // A stored string equal to NULL_CACHE_VALUE also reads back as null.
        value = (NULL_CACHE_VALUE.equals(value)) ? null : value;
      }

      return value;
    }
  }

  private String conditionalLoadSingleKey(long sessionKey, BbSessionImpl session, String key)
  {
    String value;
    String loadedOnce = _sessionAttributeCache.get(sessionKey, LOAD_ALL_PERFORMED_ONCE_KEY);
    // Once a full load has run for this session, a miss costs one single-key query. Before that,
    // the first miss loads every key in one query.
    if (LOADED_ONCE_VALUE.equals(loadedOnce))
    {
      value = _sessionKeyDao.loadKey(session, key);
      if (value != null)
      {
        putAttributeToCache(sessionKey, key, value);
      }
    }
    else
    {
      value = loadAllAttributesFromDatabase(session).get(key);
    }
    return value;
  }

  @Override
  public Map<String, String> loadKeys(BbSessionImpl session)
  {
    Preconditions.checkNotNull(session);

    if (_sessionAttributeCache.isPersistent())
    {
      return _sessionAttributeCache.getAll(session.getBbSessionKey());
    }
    else
    {
      // Without a persistent cache this always queries the database and refreshes the cache.
      return loadAllAttributesFromDatabase(session);
    }
  }

  @Override
  public void storeObject(BbSession session, String name, Object value)
  {
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(name);

    flushObjectInCache(session, name);
    putObjectToCache(session, name, value);
  }

  @Override
  public Object loadObject(BbSession session, String name)
  {
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(name);

    Object value = _sessionObjectCache.get(session.getBbSessionKey(), name);

    // An identity check is enough, because putObjectToCache() stores this same constant for null.
    value = NULL_CACHE_VALUE == value ? null : value;

    return value;
  }

  @Override
  public Map<String, Object> loadObjects(BbSession session)
  {
    Preconditions.checkNotNull(session);

    return _sessionObjectCache.getAll(session.getBbSessionKey());
  }

  @Override
  public void removeObject(BbSession session, String name)
  {
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(name);

    _sessionObjectCache.flush(session.getBbSessionKey(), name);
  }

  @Override
  public void removeAllObjects(BbSession session)
  {
    Preconditions.checkNotNull(session);

    _sessionObjectCache.flushAll(session.getBbSessionKey());
  }

  @Override
  public List<Id> getSessionIdsByAttribute(String name, String value)
  {
    if (_sessionAttributeCache.isPersistent())
    {
      return _sessionAttributeCache.getSessionIdsByAttribute(name, value);
    }
    else
    {
      return SessionKeyDAO.Factory.getInstance().loadSessionIdsByNameAndShortValue(name, value);
    }
  }

  /**
   * load all attributes from database, and updates memory cache
   */
  private Map<String, String> loadAllAttributesFromDatabase(BbSessionImpl session)
  {
    long sessionKey = session.getBbSessionKey();

    Map<String, String> keys = _sessionKeyDao.loadKeys(session);
    // update the cache with new value or delete key if the value doesn't exist any longer.
    for (Map.Entry<String, String> attr : keys.entrySet())
    {
      String key = attr.getKey();
      String value = attr.getValue();
      String exist = _sessionAttributeCache.get(sessionKey, key);
      // Only entries whose cached form differs are rewritten. A null is compared as
      // NULL_CACHE_VALUE, so an unchanged null causes no cache write.
      if (value == null && !NULL_CACHE_VALUE.equals(exist) || value != null && !value.equals(exist))
      {
        putAttributeToCache(sessionKey, key, value);
      }
    }

    // record the fact that all attributes have been loaded once.
    _sessionAttributeCache.put(sessionKey, LOAD_ALL_PERFORMED_ONCE_KEY, LOADED_ONCE_VALUE);

    return keys;
  }

  private void putAttributeToCache(long sessionKey, String key, String value)
  {
    // can't save real null to memcache
    String escapedValue = null == value ? NULL_CACHE_VALUE : value;
    _sessionAttributeCache.put(sessionKey, key, escapedValue);
  }

  private void flushAttributeInCache(long sessionKey, String key)
  {
    _sessionAttributeCache.flush(sessionKey, key);
  }

  private void putObjectToCache(BbSession session, String key, Object value)
  {
    Object escapedObject = null == value ? NULL_CACHE_VALUE : value;
    _sessionObjectCache.put(session.getBbSessionKey(), key, escapedObject);
  }

  private void flushObjectInCache(BbSession session, String key)
  {
    _sessionObjectCache.flush(session.getBbSessionKey(), key);
  }

  @Override
  public void authenticateSession(User user, BbSession session)
  {
    if (!(session instanceof BbSessionImpl))
    {
      return;
    }
    BbSessionImpl sessionImpl = (BbSessionImpl) session;
    sessionImpl.setUser(user);
    updateSession(sessionImpl);
  }

  @Override
  public void logoutSession(BbSession session)
  {
    if (!(session instanceof BbSessionImpl))
    {
      return;
    }
    BbSessionImpl sessionImpl = (BbSessionImpl) session;
    // The user is cleared and saved before keys and objects are dropped. A failed save is only
    // logged and does not stop the cleanup.
    sessionImpl.setUser(null);
    updateSession(sessionImpl);
    removeAllKeys(sessionImpl);
    removeAllObjects(sessionImpl);
  }

  private void updateSession(BbSessionImpl session)
  {
    try
    {
      SessionDAO.Factory.getInstance().updateSession(session);
    }
    catch (Exception e)
    {
      _log.logError("Could not update session.", e);
    }
  }

}
