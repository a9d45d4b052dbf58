package blackboard.persist;

import blackboard.base.AppVersion;
import blackboard.base.InitializationException;
import blackboard.base.NestedRuntimeException;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.impl.CacheTokenUtil;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.config.PersistenceManagerConfig;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.persistence.impl.Bb6PersistenceService;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.ExceptionUtil;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * This class determines the entity map and the loaders and persisters for this instance of Blackboard.
 * It takes the container passed at construction time and generates a cache of the binding types based on
 * the persistence configuration file.
 *
 */
@PublicAPI
public class BbPersistenceManager
{
  /// Container that backs this instance of the BbPersistenceManager
  private Container _container = null;

  /// Context that this instance is meant to be run in
  private PersistenceContext _context = null;

  /**
   * A static mapping of container to BbPersistenceManager to ensure it's singleton.
   */
  private static final LoadingCache<Container, BbPersistenceManager> _containerToInstance = CacheBuilder.newBuilder()
          .build(new CacheLoader<Container, BbPersistenceManager>() {
            @Override
            public BbPersistenceManager load(Container key) {
              try {
                // The cached instance gets a null PersistenceContext; only the two-argument
                // getInstance supplies a context.
                return new BbPersistenceManager(key, null);
              }
              catch (InitializationException ie) {
                // CacheLoader cannot throw checked exceptions, so the InitializationException is
                // wrapped; Guava then reports it as an unchecked exception rather than
                // ExecutionException.
                throw new NestedRuntimeException(ie);
              }
            }
          });

  private static final LoadingCache<VirtualInstallation, Container> _viToContainer = CacheBuilder.newBuilder()
          .build(new CacheLoader<VirtualInstallation, Container>() {
            @Override
            public Container load(VirtualInstallation key) {
              // Remote installations all share the one default remote container; local ones get a
              // container named by the installation's Bb uid, so each distinct installation maps
              // to its own container and hence its own manager.
              return key.getIsRemote() ? RemoteDbContainer.getDefaultInstance() :
                      DatabaseContainer.getNamedInstance(key.getBbUid());
            }
          });

  // Instance Vars

  /// Global Logger
  private final LogService _log;

  /// Local loader/persister cache
  private final Map<String, Object> _lpCache;

  /// Cache listeners.
  private final Map<String, CacheListener> _listenerMap;

  /**
   * Keyed by listener name, then by token name with any ".db" suffix removed; a listener
   * registered again under the same name replaces its earlier tokens.
   */
  private final Map<String, Map<String, Signal>> _listenerToSignalMap;

  /**
   * Constructor is protected so no one can really create it.
   * @param container
   * @param context
   * @throws InitializationException
   */
  protected BbPersistenceManager(Container container, PersistenceContext context)
          throws InitializationException
  {
    // Set instance vars
    this._container = container;
    this._context = context;
    // Concurrency level 1 sizes these maps for a single writer; reads stay lock-free.
    this._listenerMap = new ConcurrentHashMap<String, CacheListener>(16, 0.9f, 1);
    this._listenerToSignalMap = new ConcurrentHashMap<String, Map<String, Signal>>(16, 0.9f, 1);

    /// Initialize from the PersistenceManagerConfig singleton class
    PersistenceManagerConfig.init();

    // Fetched after the config is initialized; the field is final, so it is set exactly once here.
    this._log = LogServiceFactory.getInstance();

    /// Initialize the loader/persister runtime cache
    _lpCache = new ConcurrentHashMap<String, Object>(16, 0.9f, 1);
  }
  
  /**
   * A package method to initialize the Loaders and Persisters in this instance of the BbPersistenceManager
   * @throws InitializationException
   */
  protected void initLoadersAndPersisters() throws InitializationException
  {
    // Warms the cache for every binding: each key is tried as a loader first, and only if that
    // fails is it tried as a persister.
    Set<String> enumObj = PersistenceManagerConfig.getBindings();
    for (String key : enumObj)
    {
      try
      {
        getLoader(key);
      }
      catch (Throwable th)
      {
        // Rethrows ThreadDeath so a stopped thread is not swallowed by the catch-all.
        ExceptionUtil.checkForThreadDeath(th);
        try
        {
          getPersister(key);
        }
        catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          // A key that is neither a loader nor a persister is only logged at debug level, so one
          // bad binding never aborts initialization.
          LogServiceFactory.getInstance().logDebug("initLoadersAndPersisters", t);
        }
      }
    }
  }

  /**
   * Returns the BbPersistenceManager that backs the provided container.  To avoid paying the initialization
   * cost more than once for a given container, this method does the following:
   *
   * (1) look up the BbPersistenceManager by the provided container in a static cache
   * (2) if it exists, return it
   * (3) if not, instantiate a new local BbPersistenceManager object
   *
   * @param targetContainer Container that contains the data that the entity instances are based upon
   * @return BbPersistenceManager for the provided container
   * @throws InitializationException if any exception occurs while initializing the instance of BbPersistenceManager
   */
  public static BbPersistenceManager getInstance(Container targetContainer)
      throws InitializationException
  {
    try {
      // The first call for a container builds and caches the manager; later calls return that same
      // instance, so initialization runs once per container.
      return _containerToInstance.get(targetContainer);
    }
    catch(ExecutionException ee) {
      throw new InitializationException("Could not return BbPersistenceManager instance", ee);
    }
  }


  /**
   * Resolves the installation to its container first, so the installation and a direct container
   * lookup share one manager.
   */
  public static BbPersistenceManager getInstance(VirtualInstallation vi)
      throws InitializationException
  {
      try
      {
          Container targetContainer = _viToContainer.get(vi);
          return _containerToInstance.get(targetContainer); 
      }
      catch(ExecutionException ee)
      {
          throw new InitializationException("Could not return BbPersistenceManager instance", ee); 
      }
  }

  /**
   * Never cached: every call builds a fresh manager carrying the given context, with its own empty
   * loader/persister cache.
   */
  public static BbPersistenceManager getInstance(Container targetContainer, PersistenceContext context)
      throws InitializationException
  {
    return new BbPersistenceManager(targetContainer, context);
  }

  /**
   * Returns the DB container associated with the BbPersistenceManager
   * @return container
   */
  public final Container getContainer()
  {
    return this._container;
  }
  
  /**
   * @return the cache provided by the CacheEhService
   */
  public final CacheEh getCache() {
    return CacheEhService.Factory.getInstance().getCache();
  }
  
  /**
   * Returns the PersistenceContext that this instance is meant to be running in
   * @return
   */
  public final PersistenceContext getContext()
  {
    return this._context;
  }
  
  /**
   * Returns the Log Service associated with Blackboard
   * @return the LogService associated with Blackboard
   */
  public final LogService getLogService()
  {
    return this._log;
  }

  public final <T extends Loader> T getLoader(Class<T> loaderType)
      throws PersistenceException
  {
    return getLoader(loaderType, _container.getAppVersion());
  }

  /**
   * Returns a Loader instance of datatype
   * @param loaderType
   * @return
   * @throws PersistenceException
   */
  @SuppressWarnings("unchecked")
  public final <T extends Loader> T getLoader(Class<T> loaderType, AppVersion appVersion)
      throws PersistenceException
  {
    return  (T) getLoader(loaderType.getName(), appVersion);
  }

  public final Loader getLoader(String loaderType)
      throws PersistenceException
  {
    return getLoader(loaderType, _container.getAppVersion());
  }
  
  /**
   * Returns a loader instance for the supplied string type.
   * 
   * The most common would be to call getLoader(CourseLoader.class)
   * 
   * It can, however also be called via string (as an extension point typically would do).
   * As with all string-based modes of operation, the return value must be strongly typed.
   * 
   * @param loaderType
   * @return
   * @throws PersistenceException
   */
  @SuppressWarnings("unchecked")
  public final Loader getLoader(String loaderType, AppVersion appVersion)
      throws PersistenceException
  {
    // Lookup order is the versioned cache, then overrides, then the configured binding; a cached
    // instance wins over an override registered later.
    Loader loader = (Loader)checkLPCache(loaderType, appVersion);
    if (loader == null) {
      // Override loaders are returned as-is: never initialized, cached or registered for cache
      // events here.
      loader = checkOverrideLoaderCache(loaderType);
    }
    if (loader == null)
    {
      loader = (Loader) PersistenceManagerConfig.getBoundImplementation(loaderType, appVersion);
      
      // Initialized before caching, so a loader whose init throws is never stored and is rebuilt
      // on the next call.
      loader.init(this, appVersion);
      
      //if this is a caching loader, we need to register any listeners.
      if (loader instanceof CachingLoader)
      {
        // The administrative manager of a database of its own skips listener registration; every
        // other manager, and the admin one when it is also the working one, registers each caching
        // loader it creates that names a cache file (the token of its refresh signal).
        CachingLoader cl = (CachingLoader)loader;
       
        //but, if this is the admin manager only, then we don't need to register for global caches.
        if (cl.getCacheFileName() != null
            && (this._container != ((Bb6PersistenceService)PersistenceServiceFactory.getInstance()).getAdministrativeDbPersistenceManager().getContainer()
                || BbDatabase.getAdminInstanceName().equals(BbDatabase.getDefaultInstanceName())))
          registerCacheListener(new CachingLoaderListener(cl));
      }

      //add it to the LP cache
      addToLPCache(loaderType, appVersion, loader);
    }

    return loader;
  }

  /**
   * Overrides the default binding for the specified loaderType with the provided loader instance. 
   * 
   * Note: The loader instance must be registered via registerCacheListener so cache events can be received.
   */
  private Map<String, Loader> OVERRIDE_LOADER_CACHE = new Hashtable<String, Loader>();
  
  private Loader checkOverrideLoaderCache(String loaderType) {
    return OVERRIDE_LOADER_CACHE.get(loaderType);
  }
  
  /**
   * Registering replaces any earlier override for the type; the Hashtable rejects null keys and
   * values.
   */
  public void registerOverrideLoader(String loaderType, Loader loader) {
    OVERRIDE_LOADER_CACHE.put(loaderType, loader);
  }
  
  public void deregisterOverrideLoader(String loaderType) {
    OVERRIDE_LOADER_CACHE.remove(loaderType);
  }
  
  /**
   * Overrides the default binding for the specified persisterType with the provided persister instance. 
   */
  private Map<String, Persister> OVERRIDE_PERSISTER_CACHE = new Hashtable<String, Persister>();
  
  private Persister checkOverridePersisterCache(String loaderType) {
    return OVERRIDE_PERSISTER_CACHE.get(loaderType);
  }
  
  public void registerOverridePersister(String type, Persister persister) {
    OVERRIDE_PERSISTER_CACHE.put(type, persister);
  }
  
  public void deregisterOverridePersister(String type) {
    OVERRIDE_PERSISTER_CACHE.remove(type);
  }
  
  /**
   * Returns a persister instance defined by the string loaderType
   * @param persisterType
   * @return
   */
  @SuppressWarnings("unchecked")
  public final Persister getPersister(String persisterType)
      throws PersistenceException
  {
      return getPersister(persisterType, _container.getAppVersion());
  }

  @SuppressWarnings("unchecked")
  public final Persister getPersister(String persisterType, AppVersion appVersion)
      throws PersistenceException
  {
    // Same lookup order as getLoader: the cache entry takes precedence over an override.
    Persister persister = (Persister) checkLPCache(persisterType, appVersion);
    if (persister == null) {
      persister = checkOverridePersisterCache(persisterType);
    }
    
    if (persister == null)
    {
      persister = (Persister) PersistenceManagerConfig.getBoundImplementation(persisterType, appVersion);

      persister.init(this, appVersion);

      addToLPCache(persisterType, appVersion, persister);
    }

    return persister;
  }

  /**
   * This is a factory method to generate an Id in the correct context
   *
   * @param dataType DataType for the Id
   * @param key String representing the Key for the Id
   *
   * $return Id the correct Id object
   */
  public Id generateId(DataType dataType, String key)
    throws PersistenceException
  {
    return this._container.generateId(dataType, key);
  }

  /**
   * This is a factory method to generate an Id in the correct context
   *
   * @param dataType DataType for the Id
   * @param pk1 First primary key field for the Id
   * @param pk2 Second primary key field, if necessary
   *
   * $return Id the correct Id object
   *
   * @deprecated - ids are no long generated from separate pk values.  Ids are unique by DataType and id value alone.
   */
  @Deprecated
  public Id generateId(DataType dataType, int pk1, int pk2)
      throws PersistenceException
  {
    return this._container.generateId(dataType, pk1, pk2);
  }

  /**
   * This is a factory method to generate an Id in the correct context
   *
   * @param dataType DataType for the Id
   * @param pk1 Primary key field for the Id
   *
   * $return Id the correct Id object
   */
  @Deprecated
  public Id generateId(DataType dataType, int pk1)
      throws PersistenceException
  {
    return generateId(dataType, (long) pk1);
  }

  /**
   * This is a factory method to generate an Id in the correct context
   *
   * @param dataType DataType for the Id
   * @param pk1 Primary key field for the Id
   *
   * $return Id the correct Id object
   */
  public Id generateId(DataType dataType, long pk1)
      throws PersistenceException
  {
    return this._container.generateId(dataType, pk1);
  }

  /**
   * Determines if the given Id would be valid in this context
   *
   * @param id Id to check
   *
   * $return boolean true if valid, false otherwise
   */
  public boolean isValidId(Id id)
  {
    return this._container.isValidId(id);
  }
  
  /**
   * Runs the query, takes a connection from the conn mgr and doesn't keep it.
   * @param query
   * @throws PersistenceException
   */
  public void runDbQuery(final Query query)
    throws PersistenceException
  {
    runDbQuery(query, null);
  }
  
  /**
   * Runs the query against the connection supplied.
   * @param query
   * @param conn
   * @throws PersistenceException
   */
  public void runDbQuery(final Query query, final Connection conn)
    throws PersistenceException
  {
    runDbQuery(query, conn, false);
  }
  
  public void runDbQuery(final Query query, final Connection conn, final boolean shouldHideErrors)
    throws PersistenceException
  {

    try {
      // Runs the query with this class's privileges, so callers with less permission can still
      // reach the database.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
        @Override
        public Object run() throws PersistenceException {
          if (!(BbPersistenceManager.this._container instanceof DatabaseContainer)) {
            throw new PersistenceException("Cannot execute database query on non-database container");
          }

          try {
            query.init(((DatabaseContainer) BbPersistenceManager.this._container).getBbDatabase(),
                    BbPersistenceManager.this._container);
            // A null connection means the query takes one from the connection manager and does not
            // keep it.
            query.executeQuery(conn, shouldHideErrors);
          } catch (ConnectionNotAvailableException e1) {
            throw new PersistenceException("Error running query: " + e1.getMessage(), e1);
          } catch (KeyNotFoundException e2) {
            throw new PersistenceException("Error running query: " + e2.getMessage(), e2);
          } catch (SQLException e3) {
            throw new PersistenceException("Error running query: " + e3.getMessage(), e3);
          } finally {
            // Closes the query whether it succeeded or failed.
            query.close();
          }

          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // Unwraps the privileged-action wrapper so callers see the original PersistenceException
      // rather than a nested one.
      Throwable t = e.getCause();
      if (t instanceof PersistenceException) {
        throw ((PersistenceException)t);
      }
      else {
        throw new PersistenceException(t);
      }
    }
  }
  
  /**
   * Checks the LoaderPersister cache for a Loader or Persister that may have already been generated.
   * @param strType SCT of the Loader/Persister to return
   * @param appVersion application version
   * @return
   */
  private Object checkLPCache(String strType, AppVersion appVersion)
  {
    return _lpCache.get(generateLPCacheKey(strType, appVersion));
  }
  
  /**
   * Adds a Loader instance to the LoaderPersister cache so that we don't keep generating new instances of the same Loader.
   * @param strType SCT of the Loader to return
   * @param appVersion application version
   * @param loader
   */
  private void addToLPCache(String strType, AppVersion appVersion, Loader loader)
  {
    _lpCache.put(generateLPCacheKey(strType, appVersion), loader);
  }
  
  private void addToLPCache(String strType, AppVersion appVersion, Persister persister)
  {
    _lpCache.put(generateLPCacheKey(strType, appVersion), persister);
  }
  
  /**
   * Takes the SCT of the Loader/Persister and the application version and generates a cache key
   * @param strType
   * @return
   */
  private String generateLPCacheKey(String strType, AppVersion appVersion)
  {
    // For example, type "blackboard.persist.course.CourseDbLoader" with version v gives key
    // "blackboard.persist.course.CourseDbLoader:" plus v's string form; the same type under
    // another version is cached separately.
    return (strType + ":" + appVersion);
  }

  /**
   * Adds a configuration file to the persistence manager to consider when defining
   * the entity map.
   *
   * @param filePath String representing the path to a persistence configuration file
   * @throws InitializationException on any problem adding the configuration files
   */
  public void addConfigurationBindings(String filePath)
      throws InitializationException
  {
    PersistenceManagerConfig.addBindingsFromFile(filePath);
  }

  /**
   * Adds a configuration file to the persistence manager to consider when defining
   * the entity map.
   *
   * @param in InputStream to the XML persistence configuration file
   * @throws InitializationException on any problem adding the configuration files
   */
  public void addConfigurationBindings(InputStream in)
      throws InitializationException
  {
    PersistenceManagerConfig.addBindingsFromInputStream(in);
  }

  protected void runSignalUpdate() {
    try {
      //Load all signals so we don't have to keep re-querying.
      CacheTokenUtil.LoadSignalTimesQuery query = CacheTokenUtil.runSignalTimesQuery();

      // Signal times are read once, then compared with every listener's tokens, so each update
      // costs one query.
      for (Map<String, Signal> map: _listenerToSignalMap.values()) {
        for (Signal signal: map.values()) {
          Long time = query.getLastModified(signal.tokenName);
          // The listener is looked up by name; both maps are filled together in
          // registerCacheListener.
          CacheListener listener = _listenerMap.get(signal.listenerName);

          // A listener refreshes only when the database time is strictly newer than the last time
          // it saw; a missing token never refreshes.
          if (null != time && time > signal.lastModified) {
            signal.lastModified = time;
            
            listener.refresh(signal.tokenName); 
          }
        }
      }
    }
    catch (Exception e) {
      // Any failure is logged and swallowed so the updater keeps running.
      _log.logError("Failed to run cache update.", e);
    }
  }

  /**
   * Registers a CacheListener with this pm. Any caches should effect be serviced properly.
   * @param listener
   */
  public void registerCacheListener(CacheListener listener) {
    String[] tokens = listener.getTokens();
    Map<String, Signal> tokenMap = new HashMap<String, Signal>();
    
    for (String token : tokens) {
      Signal signal = new Signal(token, listener.getName());
      tokenMap.put(signal.tokenName, signal);
    }

    // Signals are stored before the listener itself.
    _listenerToSignalMap.put(listener.getName(), tokenMap);
    _listenerMap.put(listener.getName(), listener);
  }
  
  /**
   * Actively and immediately refreshes a loader cache both locally and for the entire environment.
   * @param loaderType
   * @throws PersistenceException
   */
  public void refreshLoader(String loaderType)
      throws PersistenceException {
    CachingLoader loader = (CachingLoader) getLoader(loaderType);
    String token = loader.getCacheFileName();

    // Cache file names like "course.db" become token "course", matching the trimmed names in
    // Signal.
    if (token.endsWith(".db")) {
      token = token.substring(0, token.indexOf(".db"));
    }
    
    notifyCache(loader.getClass().getName(), token);
  }

  /**
   * Registers a pending cache refresh, updates the last modified date for the token name given
   * and the listener given, and then refreshes that listener.
   * @param listener
   * @param token
   */
  public void notifyCache(String listener, String token)
  throws PersistenceException
  {
    try {
      // The pending refresh is recorded even when this manager has no signal for the listener or
      // token and returns early.
      ConnectionManager.registerPendingCacheRefresh(this, listener, token);
    
      Map<String, Signal> sigMap = _listenerToSignalMap.get(listener);
      if (sigMap == null) {
        return;
      }
    
      Signal signal = sigMap.get(token);
      if (signal == null) {
        return;
      }

      // Updates the database timestamp and the local copy first, so the next runSignalUpdate does
      // not refresh this listener a second time.
      signal.notifyEvent();

      //get the listener and refresh.
      this.notifyListener(listener, token);
    }
    catch(Exception e) {
      throw new PersistenceException("Error on notifyCache; the cache could not be signalled.", e);
    }
  }


  public void notifyListener(String name, String token)
  throws PersistenceException {
    CacheListener listener = _listenerMap.get(name);

    if (listener == null) {
      return;
    }

    listener.refresh(token);
  }

  private class Signal {
    public Signal(String token, String listener) {
      // indexOf finds the first ".db", so "a.db.b.db" becomes "a".
      if (token.endsWith(".db")) {
        token = token.substring(0, token.indexOf(".db"));
      }

      tokenName = token;
      listenerName = listener;
      // Zero makes the first recorded database time count as newer, so the first update refreshes.
      lastModified = 0L;
    }

    void notifyEvent() {
      BbPersistenceManager.TouchSignalQuery query = new BbPersistenceManager.TouchSignalQuery(tokenName);
      try {
        runDbQuery(query);
        lastModified = query._result;
      }
      catch(PersistenceException pe) {
        // A failed touch keeps the old lastModified and only logs; notifyCache then still
        // refreshes the listener.
        _log.logError("Failed to notifyEvent()", pe);
      }
    }

    public String tokenName;
    public String listenerName;
    public long lastModified;
  }

  static private class TouchSignalQuery extends StoredProcedureQuery
  {
    TouchSignalQuery(String cacheKey) {
      super("touch_cache");
      _cacheKey = cacheKey;

      super.addInputParameter("p_cache_key");
      super.addOutputParameter("p_last_modified");
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException {
      // Parameter order must match the stored procedure: key first (1), last-modified timestamp
      // out (2).
      int paramCount = 1;
      stmt.setString(paramCount++, _cacheKey);
      stmt.registerOutParameter(paramCount++, java.sql.Types.TIMESTAMP);
    }

    @Override
    public void processResults(CallableStatement stmt)
      throws SQLException {
      int paramCount = 2;

      java.sql.Timestamp timestamp = stmt.getTimestamp(paramCount++);
      // Assumes the procedure always returns a timestamp.
      _result = timestamp.getTime();
    }

    @Override
    public boolean getUseResultSet()
    {
      return false;
    }

    String _cacheKey;
    long _result;
  }
}
