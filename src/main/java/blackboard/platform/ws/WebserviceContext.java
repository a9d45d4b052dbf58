package blackboard.platform.ws;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.Entitlements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Context for the current call
 */
public class WebserviceContext
{
    private static final WebserviceLogger LOG = WebserviceLogger.getInstance();

    /**
     * One context per thread; a pooled thread keeps its last context until clearThread,
     * saveOnThread or setRawOnThread replaces it.
     */
    private static final ThreadLocal<WebserviceContext> wsContext = new ThreadLocal<WebserviceContext>();

    public static final String UNKNOWN = "Unknown";
    private static final long ONE_HOUR = 60 * 60 * 1000L;

    // Keeps the expired-session-cleaner from running too often
    private static long lastExpiredSessionCleanup = 0L;

    private String _webservice;
    private String _operation;
    private String _fromAddress;
    private String _toAddress;
    private final String _transport;
    private SessionVO _session;
    private String _sessionId;

    private Id _pluginId;

    // tool entitlements
    private boolean _useToolEntitlements;
    private EntitlementList _toolEntitlements = null;
    private boolean _toolEntitlementsSet = false;

    // ticket entitlements
    private boolean _useTicketEntitlements;
    private EntitlementList _ticketEntitlements = null;
    private boolean _ticketEntitlementsSet = false;

    private Hashtable<String, Object> _webserviceThreadDataHolder;

    // Sessions created or saved since startup, kept for quick lookup and validity checking
    private static final Hashtable<String, SessionVO> cachedSessions = new Hashtable<String, SessionVO>();


    public SessionVO getSession()
    {
        return _session;
    }

    private WebserviceContext(String ws, String op, String fr, String tr,
                              String toAddress)
    {
        _webservice = ws == null ?
                      UNKNOWN :
                      ws;
        _operation = op == null ?
                     UNKNOWN :
                     op;
        _fromAddress = fr == null ?
                       UNKNOWN :
                       fr;
        _toAddress = toAddress;
        _transport = tr == null ?
                     UNKNOWN :
                     tr;
        _session = null;
        _sessionId = null;
        _useToolEntitlements = false;
        _useTicketEntitlements = false;
        _webserviceThreadDataHolder = null;
        // Built on every new context, so each call may pick up configuration changes.
        WebserviceConfiguration.clearLastChange(); // force a refresh of the configuration if necessary
    }


    /*
     * Replaces the per-call data on the thread with a new context, keeping the current
     * session and session id.
     */
    public static void saveOnThread(String ws, String op, String fr, String tr, String toAddress)
    {
        // getFromThread never returns null, so the session carried over is null on a fresh thread
        // rather than failing.
        WebserviceContext wsc = getFromThread();
        String sessionId = wsc.getSessionId();
        SessionVO session = wsc.getSession();

        // set the call specific stuff
        wsc = new WebserviceContext(ws, op, fr, tr, toAddress);
        // The old context is replaced, so its per-thread data holder and entitlement caches are
        // dropped.
        wsContext.set(wsc);

        // then the shared stuff
        wsc._sessionId = sessionId;
        wsc._session = session;
    }


    /**
     * Save an Object in the Thread Local hash table identified by the given key.
     */
    public static boolean saveObjectOnThread(String key, Object value)
    {
        WebserviceContext wsc = getFromThread();

        // Always true, since getFromThread creates a context when none is present.
        if(wsc != null) {
            if(wsc._webserviceThreadDataHolder == null) {
                wsc._webserviceThreadDataHolder = new Hashtable<String, Object>();
            }

            wsc._webserviceThreadDataHolder.put(key, value);

            return true;
        }

        return false;
    }

    public static Object getObjectFromThread(String key)
    {
        WebserviceContext wsc = getFromThread();
        Object returnObject = null;

        if(wsc != null) {
            if(wsc._webserviceThreadDataHolder != null) {
                returnObject = wsc._webserviceThreadDataHolder.get(key);
            }
        }

        return returnObject;
    }

    public static void clearThread()
    {
        // Gives a blank context rather than removing it, so later getRawFromThread calls still see
        // a context with no session.
        wsContext.set(new WebserviceContext(null, null, null, null, null));
    }


    public static void setSessionFromInteractiveContext(boolean isPluginTool)
    {
        // Lifetime value of 3600 seconds, an hour, as passed to SessionVO.
        final SessionVO session = new SessionVO(3600L);
        if(isPluginTool) {
            session.setLoginType("T");
        } else {
            final Context c = ContextManagerFactory.getInstance().getContext();
            Id me = c.getUserId();
            // A missing or unset user id leaves the thread's session unchanged.
            if(me == null || me.equals(Id.UNSET_ID)) {
                // No user -> no session
                return;
            }
            session.setLoginType("U");
            session.setUserId(me.getExternalString());

            // Loading the user name may need permissions the calling code lacks.
            AccessController.doPrivileged(new PrivilegedAction<Object>()
            {
                @Override
                public Object run()
                {
                    session.setUserName(c.getUser().getUserName());
                    return null;
                }
            });
        }

        session.saveTransientSession();
    }


    /**
     * Get the File to use for the SessionVO save/load
     *
     * @param sessionId the session (VO) ID to save/load from
     * @return the session file to save/load from
     * @throws FileSystemException if the data dir can't be got
     * @throws RuntimeBbServiceException if the data dir can't be got
     * @throws IllegalArgumentException if the session id does not name a file in the data dir
     */
    private static File getSessionFile(String sessionId)
                                throws FileSystemException,
                                       RuntimeBbServiceException
    {
        // Resolving and normalizing catches ids such as "../x" or an absolute path that would
        // leave the directory; an id naming the directory itself is refused too.
        File sessionDir = FileSystemServiceFactory.getInstance().getWebServiceSessionDirectoryRoot();
        Path base = sessionDir.toPath().toAbsolutePath().normalize();
        Path target = base.resolve(sessionId).normalize();
        if(!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("Invalid session id " + sessionId);
        }
        File sessionFile = new File(sessionDir, sessionId);
        return sessionFile;
    }


    /**
     * Save the SessionVO fully to disk
     *
     * @param session the session to save
     */
    private static void saveFullSession(final SessionVO session)
    {
        ObjectOutputStream fo = null;
        RandomAccessFile raf = null;
        String fName = "";
        try {
            File sessionFile = getSessionFile(session.getUniqueId());

            try {
                fName = sessionFile.getAbsolutePath();

                // Serialize to memory first, so a serialization failure leaves the existing file
                // untouched.
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                fo = new ObjectOutputStream(baos);
                fo.writeObject(session);
                fo.close();
                fo = null;

                // "rws" writes content and metadata synchronously. The file is not truncated, so a
                // shorter object leaves trailing bytes of an older, longer one.
                raf = new RandomAccessFile(sessionFile, "rws");
                raf.write(baos.toByteArray());
                raf.close();        // flushes
                raf = null;

            } finally {
                if(fo != null) {
                    fo.close();
                }
                if(raf != null) {
                    raf.close();
                }
            }
        } catch(final Exception e) {
            LOG.logError("Failed to save session " + session.getUniqueId() + " to " + fName, e);
        }
    }


    /**
     * Load the SessionVO from a file
     *
     * @param sessionId the session (VO) ID to save/load from
     * @return the requested full SessionVO
     */
    private static SessionVO loadFullSession(String sessionId)
    {
        String fName = "";
        try {
            File sessionFile = getSessionFile(sessionId);

            ObjectInputStream di = null;
            FileInputStream fi = null;

            if(!sessionFile.exists()) {
                return (null);
            }

            try {
                // Retries cover a file still being written by another save; at most 180 tries,
                // with a 1 second pause after each failure.
                final int MAX_RETRY = 180;      // 3 minutes @ 1 second interval..

                int retryCount = 0;
                while(retryCount < MAX_RETRY) {
                    try {
                        fName = sessionFile.getAbsolutePath();
                        fi = new FileInputStream(sessionFile);
                        di = new ObjectInputStream(fi);
                        SessionVO sess = (SessionVO)di.readObject();
                        fi.close();       // cleanup
                        fi = null;
                        di.close();
                        di = null;
                        return (sess);
                    } catch(final Exception e) {
                        final String errMsg = "Failed to load session " +
                            sessionId + " from " + fName + " - retry count " +
                            retryCount;

                        // Log as an error every 25th retry and on the last one
                        if(((retryCount % 25) == 0) || (retryCount == (MAX_RETRY - 1))) {
                            LOG.logError(errMsg, e);
                        } else {
                            LOG.logInfo(errMsg, e);
                        }

                        Thread.sleep(1000L);

                        if(fi != null) {
                            fi.close();
                            fi = null;
                        }
                        if(di != null) {
                            di.close();
                            di = null;
                        }

                        ++retryCount;
                    }

                }

                return (null);
            } catch (final InterruptedException ie) {
                // Restore the interrupt flag and give up; the method then returns null.
                Thread.currentThread().interrupt();
            } finally {
                if(fi != null) {
                    fi.close();
                }
                if(di != null) {
                    di.close();
                }
            }
        } catch(final Exception e) {
            LOG.logError("Failed to load session " + sessionId + " from " + fName, e);
        }
        return (null);
    }


    /**
     * Delete the SessionVO file from disk.
     *
     * @param sessionId the session (VO) ID to delete
     */
    private static void deleteFullSession(String sessionId)
    {
        Exception err = null;
        boolean res = true;
        String fName = "";

        try {
            File sessionFile = getSessionFile(sessionId);
            if(sessionFile.exists()) {
                fName = sessionFile.getAbsolutePath();
                res = sessionFile.delete();
            }
        } catch(final FileSystemException | RuntimeBbServiceException | IllegalArgumentException e) {
            err = e;
        }

        // err is null when only delete() returned false.
        if(!res || err != null) {
            LOG.logError("Failed to delete session " + sessionId + " from " + fName, err);
        }
    }


    /**
     * Save Session for later access
     *
     * @param currentSession the session to save
     * @param isTransient should this session be saved in the DB?
     */
    public static void saveSession(SessionVO currentSession, boolean isTransient)
    {
        // The session also becomes the current thread's session.
        final WebserviceContext ws = getFromThread();
        ws._session = currentSession;
        ws._sessionId = currentSession.getUniqueId();

        // Keep it around for quickie checks
        cachedSessions.put(currentSession.getUniqueId(), currentSession);

        if(!isTransient) {
            WsSession wss = new WsSession();

            Calendar expTime = Calendar.getInstance();
            expTime.setTime(new Date(currentSession.getEndTime()));
            wss.setExpiryTime(expTime);
            wss.setSessionId(currentSession.getUniqueId());

            // If the last mod date doesn't get updated (in the wss) by the save, we can't cache the session.
            // We need to know -after the update- what the lastmod date is.
            wss.setLastModified(Calendar.getInstance());
            wss.setId(currentSession.getWsSessionId());

            WsServiceManagerFactory.getInstance().saveSession(wss);
            try {
                WsSession savedSess = WsServiceManagerFactory.getInstance().loadSession(wss.getSessionId());
                if(savedSess != null) {
                    wss.setLastModified(savedSess.getLastModified());
                }
            } catch(final Exception e) {
                LOG.logError("Failed to load just-saved session", e);
            }

            // Copies the stored last-modified time and row id back so the cached object matches
            // the database for later checks.
            currentSession.setLastModified(wss.getLastModified());
            currentSession.setWsSessionId(wss.getId());

            saveFullSession(currentSession);

            // Runs at most once an hour, and only after a persistent save.
            deleteExpiredSessions();
        }
    }


    /**
     * Deletes expired sessions; can be run in its own thread.
     */
    private static class DeleteExpiredSessions implements Runnable
    {
        /**
         * Delete sessions that have expired
         */
        @Override
        public void run()
        {
            Calendar cNow = Calendar.getInstance();

            List<WsSession> sessions = WsServiceManagerFactory.getInstance().loadAllSessions();
            if(sessions != null) {
                for(WsSession session : sessions) {
                    if(session.getExpiryTime().before(cNow)) {
                        // Prefer the full object so destroySession also clears the cache; fall
                        // back to the cache if the file is gone.
                        SessionVO svo = loadFullSession(session.getSessionId());
                        if(svo == null) {
                            svo = cachedSessions.get(session.getSessionId());
                        }
                        if(svo != null) {
                            destroySession(svo);
                        } else {
                            // Neither a file nor a cache entry exists, so remove what remains by
                            // id.
                            deleteFullSession(session.getSessionId());
                            WsServiceManagerFactory.getInstance().deleteSession(session.getSessionId());
                        }
                    }
                }
            }
        }
    }

    private static void deleteExpiredSessions()
    {
        long now = System.currentTimeMillis();
        // The check and update are not synchronized, so two threads near the boundary may both
        // start a cleaner.
        if(now >= (lastExpiredSessionCleanup + ONE_HOUR)) {
            new Thread(new DeleteExpiredSessions(), "DeleteExpiredSessions").start();

            lastExpiredSessionCleanup = now;
        }
    }


    /**
     * Load all found sessions and return with the full SessionVOs
     *
     * @return a List of SessionVOs with all data
     */
    public static List<SessionVO> heavyLoadAllSessions()
    {
        // Trim the session table
        new DeleteExpiredSessions().run();

        List<SessionVO> heavySessions = new ArrayList<SessionVO>();
        List<WsSession> sessions = WsServiceManagerFactory.getInstance().loadAllSessions();
        if(sessions != null) {
            for(WsSession session : sessions) {
                final String sessionId = session.getSessionId();
                SessionVO svo = loadFullSession(sessionId);
                if(svo != null) {
                    heavySessions.add(svo);
                } else {
                    // A row whose file cannot be read is treated as invalid and removed in both
                    // places.
                    deleteFullSession(sessionId);
                    WsServiceManagerFactory.getInstance().deleteSession(sessionId);
                }
            }
        }
        return (heavySessions);
    }


    /**
     * Delete the Session and any data linked to it
     *
     * @param session the SessionVO to destroy
     */
    public static void destroySession(SessionVO session)
    {
        String uniqueId = session.getUniqueId();
        deleteFullSession(uniqueId);

        cachedSessions.remove(uniqueId);

        WsServiceManagerFactory.getInstance().deleteSession(uniqueId);
    }


    /**
     * Remove a session from the cache of active sessions.
     *
     * @param uniqueId the session id to remove from the cache
     */
    public static void removeCachedSession(String uniqueId)
    {
        cachedSessions.remove(uniqueId);
    }


    /**
     * Restore a session from disk and destroy it.
     *
     * @param sessionId the session id to destroy
     */
    public static void destroySessionById(String sessionId)
    {
        SessionVO toGo = loadFullSession(sessionId);
        if(toGo != null) {
            destroySession(toGo);
        }
    }

    /**
     * Acquire a session, given its id
     *
     * @param sessionId the session Id to fetch
     */
    public static void saveSessionIdOnThread(String sessionId)
    {
        // Set it up
        clearThread();
        final WebserviceContext ws = getFromThread();
        WsSession sess;
        try {
            sess = WsServiceManagerFactory.getInstance().loadSession(sessionId);
            ws._sessionId = sessionId;
            ws._session = cachedSessions.get(sessionId);
            if(ws._session != null) {
                Calendar cachedLastMod = ws._session.getLastModified();
                Calendar sessionLastMod = (sess == null ? null : sess.getLastModified());
                // A missing row, or a last-modified time differing from the cached copy, means the
                // cache is out of date.
                if(sess == null || !cachedLastMod.equals(sessionLastMod)) {
                    // If the last modified dates of the persisted session and cached session don't match, purge the cache
                    cachedSessions.remove(sessionId);
                    ws._session = null;
                }
            }
            if(ws._session == null) {
                // Null if the file is absent or unreadable, which getCurrentSession later reports
                // as invalid.
                ws._session = loadFullSession(ws._sessionId);
            }
        } catch(final PersistenceException pe) {
            // Drop any cached copy of the session
            SessionVO cached = cachedSessions.get(sessionId);
            if(cached != null) {
                cachedSessions.remove(sessionId);
            }
            // Translate it for the caller
            AxisHelpers.throwWSException("WSFW001",
                                         "Invalid session (" +
                                         pe.getMessage() +
                                         ")");
        }
    }

    public static void saveUseToolEntitlements(boolean useToolEnt)
    {
        final WebserviceContext ws = getFromThread();
        ws._useToolEntitlements = useToolEnt;
    }

    public static void saveUseTicketEntitlements(boolean useTicketEnt)
    {
        final WebserviceContext ws = getFromThread();
        ws._useTicketEntitlements = useTicketEnt;
    }

    public static WebserviceContext getRawFromThread()
    {
        // Can return null, unlike getFromThread.
        final WebserviceContext ws = wsContext.get();
        // Do not correct (this is why it is marked "raw")
        return (ws);
    }

    /**
     * This is marked "raw" because it should only be called when it is known that the
     * entire context is being restored as-is.
     *
     * @param ws the context to put on the thread
     */
    public static void setRawOnThread(WebserviceContext ws)
    {
        wsContext.set(ws);
    }

    public static SessionVO getCurrentSession()
    {
        final WebserviceContext ws = getFromThread();

        SessionVO session = ws.getSession();
        if(session == null) {
            // Assumed to throw, so callers always get a non-null session.
            AxisHelpers.throwWSException("WSFW001", "Invalid session");
        }

        return session;
    }

    /**
     * Returns the current user from the current session
     *
     * @param required if true a WebserviceException is thrown if there is no current user in the session
     * @return the current user from the current session
     */
    public static User getCurrentUser(boolean required)
    {
        User currentUser = null;
        SessionVO session = getCurrentSession();
        try {
            // Any failure, including a missing or malformed user id, gives null unless the caller
            // marked the user as required.
            Id userId = Id.generateId(User.DATA_TYPE, session.getUserId());
            currentUser = UserDbLoader.Default.getInstance().loadById(userId);
        } catch(final Exception e) {
            if(required) {
                AxisHelpers.throwWSException("WSFW012",
                                             "Method called requires a valid user in the current session",
                                             e);
            }
        }

        return currentUser;
    }

    /**
     * First creates a new WebserviceContext if one does not exist
     *
     * @return the context on the current thread
     */
    public static WebserviceContext getFromThread()
    {
        WebserviceContext ws = wsContext.get();
        if(ws == null) {
            ws = new WebserviceContext(UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, null);
            wsContext.set(ws);
        }

        return ws;
    }


    @Override
    public String toString()
    {
        // Unknown transport, source address or operation is left out; for example
        // "[http:host:Svc.op...]".
        return "[" + (_transport.equals(UNKNOWN) ?
               "" :
               _transport +
               ":") + (_fromAddress.equals(UNKNOWN) ?
                       "" :
                       _fromAddress +
                       ":") + _webservice + (_operation.equals(UNKNOWN) ?
                                             "" :
                                             "." +
                                             _operation) + (_session ==
                           null ?
                           "" :
                           _session.toString()) +
               "]";
    }

    public String getWebservice()
    {
        return _webservice;
    }

    public void setWebservice(String webservice)
    {
        this._webservice = webservice;
    }

    public String getOperation()
    {
        return _operation;
    }

    public void setOperation(String operation)
    {
        this._operation = operation;
    }

    public String getFromAddress()
    {
        return _fromAddress;
    }

    public void setFromAddress(String fromAddress)
    {
        this._fromAddress = fromAddress;
    }

    public Entitlements getToolEntitlements()
    {
        // Null lets the context handler fall back to empty entitlements.
        if(!_useToolEntitlements) {
            return null;
        }

        // Computed once per context; saveOnThread builds a new context, which starts a new lookup.
        if(_toolEntitlementsSet) {
            return _toolEntitlements;
        }

        // Without a plugin id the session must be set, or this throws NullPointerException.
        if(null == _pluginId) {
            _toolEntitlements = WebserviceConfiguration.getToolEntitlements(_session.getClientVendorId(),
                                                                            _session.getClientProgramId());
        } else {
            _toolEntitlements = WebserviceConfiguration.getPluginToolEntitlements(_pluginId);
        }

        _toolEntitlementsSet = true;

        return _toolEntitlements;
    }

    public Entitlements getTicketEntitlements()
    {
        if(_useTicketEntitlements) {
            if(_ticketEntitlementsSet) {
                return _ticketEntitlements;
            }

            // Needs a session on the context; a null session throws NullPointerException.
            _ticketEntitlements =
                    WebserviceConfiguration.getTicketEntitlements(_session.getClientVendorId(),
                                                                  _session.getClientProgramId());
            _ticketEntitlementsSet = true;

            return _ticketEntitlements;
        }

        return null;
    }


    public String getTransport()
    {
        return _transport;
    }

    /**
     * Key used to reference a SessionVO in the DB
     *
     * @return SessionId
     **/
    public String getSessionId()
    {
        return _sessionId;
    }

    /**
     * Key used to reference a SessionVO in the DB
     *
     * @param sessionId the session id
     **/
    public void setSessionId(String sessionId)
    {
        this._sessionId = sessionId;
    }

    /**
     * @param pluginId the plugin id
     */
    public void setPluginId(Id pluginId)
    {
        _pluginId = pluginId;
    }

    /**
     * Get an HttpServletRequest for this WebserviceContext.
     *
     * @return the HttpServletRequest
     */
    public HttpServletRequest getRequest()
    {
        return new WebserviceHttpRequest(_toAddress);
    }
}
