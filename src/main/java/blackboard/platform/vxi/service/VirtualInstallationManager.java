package blackboard.platform.vxi.service;

import blackboard.base.InitializationException;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DataStoreDescriptor;
import blackboard.db.DbUtil;
import blackboard.db.schema.impl.AbstractDbSchema;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.db.JdbcServiceFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.persistence.PersistenceService;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.persistence.impl.Bb6PersistenceService;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.persist.VirtualHostDbLoader;
import blackboard.platform.vxi.persist.VirtualInstallationDbLoader;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <p>The VirtualInstallationManager manages the server-wide list of all the virtual installations
 * and virtual hosts that a single deployment of the server contains.
 * </p>
 * <p>VirtualInstallations can be accessed based on their Installation Id, the Blackboard UID
 * for the installation, or the hostname by which the instance is accessed to.</p>
 *
 * @see VirtualInstallation
 *
 **/
@PublicAPI
public class VirtualInstallationManager
  implements CorePlatformService, SingletonService
{

  private final static String DB_NAME = "{db.name}";
  private final static String DB_PORT = "{db.port}";
  private final static String DB_SERVER = "{db.server}";
  private final static String DB_INSTANCE = "{db.instance}";

  /**
   * The cache of all the Virtual Installations, keyed by external id.
   */
  private final Map<String, VirtualInstallation> _hVirtualInstallationTable =
    new Hashtable<String, VirtualInstallation>();

  /**
   * The cache of all the online Virtual Hosts, keyed by lowercase hostname and by external id.
   */
  private final Map<String, VirtualHost> _hVirtualHostTable =
      new Hashtable<String, VirtualHost>();

  /**
   * Hostname of the default virtual host.
   */
  private String _defaultHost = "";

  /**
   * Used as a hint as to what service interface this class represents.
   * @return this class
   */
  public Class<?> getServiceInterface()
  {
    return getClass();
  }

  public void serviceInit(ConfigurationService config)
    throws InitializationException
  {
    try
    {
      initVirtualCache(config);
    }
    catch (PersistenceException e)
    {
      throw new InitializationException("VirtualInstallation initialization failed.", e);
    }
  }

  /**
   * Returns the single VirtualInstallation for the current Blackboard server. The
   * installation will be set to the VirtualInstallation whose bbuid matches the
   * current value of <code>BbDatabase.getDefaultInstanceName</code>.
   * @return Virtual Installation for the current Blackboard server
   **/
  public VirtualInstallation getDefaultVirtualInstallation()
  {
    // The true flag selects the plain English error text instead of the localized bundle message.
    return getVirtualInstallationByBbuid(BbDatabase.getDefaultInstanceName(), true);
  }

  /**
   * Returns the VirtualInstallation associated with the particular URL hostname.
   * This will only return virtual installations that are online. Offline virtual installations
   * will be ignored.
   *
   * @param hostName the hostname by which the request has been made.
   *
   * @return The Virtual Installation mapped to the hostname.
   *
   * @throws VirtualSystemException If the binding's ID doesn't correspond to a virtual installation,
   * or the virtual installation is offline.
   *
   **/
  public VirtualInstallation getVirtualInstallation(String hostName)
    throws VirtualSystemException
  {
    // Unknown hostnames fall back to the default host inside getVirtualHost, so this rarely fails
    // on an unregistered name.
    VirtualHost vHost = this.getVirtualHost(hostName.toLowerCase());

    // Installations are keyed by the external id string, so the host's installation id is
    // converted the same way for the lookup.
    VirtualInstallation vi = _hVirtualInstallationTable.get(vHost.getVirtualInstallationId().toExternalString());
    if (null == vi)
    {
      String msg = buildMessage("platform.vi.err.load", new Object[] {hostName});
      throw new VirtualSystemException(msg);

    } else if (!vi.getOnlineIndicator()) {
      String msg = "Virtual Installation has been taken offline. It is not available at this time.";
      throw new VirtualSystemException(msg);
    }

    return vi;

  }

  /**
   * Returns the VirtualInstallation by ID.
   *
   * @param id the ID of the information system.
   *
   * @return The Virtual Installation corresponding to the ID.
   *
   * @throws VirtualSystemException If ID doesn't correspond to a virtual installation.
   *
   **/
  public VirtualInstallation getVirtualInstallationById(Id id)
      throws VirtualSystemException
  {
    VirtualInstallation vi = _hVirtualInstallationTable.get(id.toExternalString());

    if (null == vi)
    {
      throw new VirtualSystemException(buildMessage("platform.vi.err.load.vi.id", new Object[] {id}));
    }

    return vi;
  }

  /**
   * Returns the VirtualInstallation associated with the given Blackboard UID.
   * @param bbuid The unique name (Blackboard UID) to search for.
   * @return The Virtual Installation with the specified Blackboard UID.
   * @throws VirtualSystemException If the bbuid value cannot be located.
   **/
  public VirtualInstallation getVirtualInstallationByBbuid(String bbuid)
    throws VirtualSystemException
  {
    return this.getVirtualInstallationByBbuid(bbuid, false);
  }

  public VirtualInstallation getVirtualInstallationByBbuid(String bbuid, boolean forDefault)
    throws VirtualSystemException
  {
    // Linear scan because the table is keyed by id, not bbuid; the first match wins if two
    // installations share a bbuid.
    for(VirtualInstallation next : _hVirtualInstallationTable.values())
    {
      if (next.getBbUid().equals(bbuid))
      {
        return next;
      }
    }

    if (forDefault)
    {
      throw new VirtualSystemException("Could not load virtual installation for bbuid: " + bbuid);
    } else {
      throw new VirtualSystemException(buildMessage("platform.vi.err.load.vi.bbuid", new Object[] {bbuid}));
    }
  }

  /**
   * Returns a List of all the hostnames managed by this server.
   *
   * @return List of all the bindings that are managed by this server.
   *
   **/
  public List<VirtualHost> getAllVirtualHosts()
  {
    //Each host is stored under both its hostname and its id, so the values
    //are collected into a set first to drop the duplicates
    Set<VirtualHost> uniqueSet = new HashSet<VirtualHost>();

    // Each online host is stored under both its lowercase hostname and its external id, so
    // values() holds every host twice.
    uniqueSet.addAll(_hVirtualHostTable.values());

    return new ArrayList<VirtualHost>(uniqueSet);
  }

  /**
   * Return the list of Virtual Hosts associated with the specified Virtual Installation.
   * @param vi Specified Virtual Installation
   * @return List of Virtual Hosts associated with the specified Virtual Installation
   **/
  public List<VirtualHost> getVirtualHostsByVirtualInstallation(VirtualInstallation vi)
  {
    List<VirtualHost> vHosts = new ArrayList<VirtualHost>();

    // getAllVirtualHosts lists each host once, though the table holds it under two keys.
    for (VirtualHost vHost : getAllVirtualHosts())
      {
        if (!vHost.getVirtualInstallationId().equals(vi.getId()))
          {
            continue;
          }

        vHosts.add(vHost);
      }
    return vHosts;
  }

  /**
   * Returns the number of hosts associated with the virtual installation.
   * @param vi virtual installation
   * @return Count of hosts associated with the Virtual Installation.
   * @throws VirtualSystemException
   */
  public long getHostCount(VirtualInstallation vi)
    throws VirtualSystemException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rst = null;

    long cnt = 0;

    try
    {
      // Counts against the administration database by joining hosts to the installation's bbuid,
      // unlike the other counts which open the installation's own database.
      String sql = "select count(bh.pk1) " +
          "from bb_instance_host bh, bb_instance bi " +
          "where bh.bb_instance_pk1 = bi.pk1 and " +
          "bi.bbuid = ?";

      conn = ConnectionManager.getAdministrationConnection();
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, vi.getBbUid());

      rst = stmt.executeQuery();
      // A count query always returns one row, so the result of next() is not checked.
      rst.next();

      cnt = rst.getLong(1);

    } catch (Exception e) {
      throw new VirtualSystemException(e.getMessage(), e);

    } finally {
      DbUtil.close(rst);
      DbUtil.close(stmt);
      if (conn != null)
      {
        ConnectionManager.releaseAdministrationConnection(conn);
      }
    }

    return cnt;

  }

  /**
   * Returns the number of end users in the specified Virtual Installation.
   * @param vi Virtual Installation in which to count the end users.
   * @return End User Count
   * @throws VirtualSystemException
   */
  public long getUserCount(VirtualInstallation vi)
    throws VirtualSystemException
  {
    ConnectionManager mgr = null;

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rst = null;

    long cnt = 0;

    try
    {
      // Only active rows are counted, and the two built-in accounts are excluded.
      String sql = "select count(pk1) from users where row_status=0 and user_id not in ('integration','guest')";

      // The connection comes from the installation's own registered context, so this depends on
      // registerVirtualInstallationPersistence having run for vi.
      mgr = BbDatabase.getInstance(vi).getConnectionManager();

      con = mgr.getConnection();
      stmt = con.prepareStatement(sql);

      rst = stmt.executeQuery();
      rst.next();

      cnt = rst.getLong(1);

    } catch (Exception e) {
      throw new VirtualSystemException(e.getLocalizedMessage(), e);

    } finally {
      DbUtil.close(rst);
      DbUtil.close(stmt);
      // The connection is released only when the manager was obtained; a failure before that
      // leaves nothing to release.
      if (mgr != null)
      {
        mgr.releaseConnection(con);
      }

    }

    return cnt;
  }

  /**
   * Get the number of Fundamental Course Sites.
   * @param vi The Virtual Installation for which to count
   * @return count of Fundamental Course Sites
   * @throws VirtualSystemException
   */
  public long getCourseSiteCount(VirtualInstallation vi)
    throws VirtualSystemException
  {
    ConnectionManager mgr = null;

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rst = null;

    long cnt = 0;

    try
    {
      // Service level F marks course sites; C in getOrganizationCount marks organizations.
      String sql = "select count(pk1) from course_main where row_status=0 and service_level='F'";

      mgr = BbDatabase.getInstance(vi).getConnectionManager();

      con = mgr.getConnection();
      stmt = con.prepareStatement(sql);

      rst = stmt.executeQuery();
      rst.next();

      cnt = rst.getLong(1);

    } catch (Exception e) {
      throw new VirtualSystemException(e.getLocalizedMessage(), e);

    } finally {
      DbUtil.close(rst);
      DbUtil.close(stmt);
      if (mgr != null)
      {
        mgr.releaseConnection(con);
      }

    }

    return cnt;
  }

  /**
   * Get the number of Organizations.
   * @param vi The Virtual Installation for which to count
   * @return count of Organizations
   * @throws VirtualSystemException
   */
  public long getOrganizationCount(VirtualInstallation vi)
  throws VirtualSystemException
  {
    ConnectionManager mgr = null;

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rst = null;

    long cnt = 0;

    try
    {
      String sql = "select count(pk1) from course_main where row_status=0 and service_level='C'";

      mgr = BbDatabase.getInstance(vi).getConnectionManager();

      con = mgr.getConnection();
      stmt = con.prepareStatement(sql);

      rst = stmt.executeQuery();
      rst.next();

      cnt = rst.getLong(1);

    } catch (Exception e) {
      throw new VirtualSystemException(e.getLocalizedMessage(), e);

    } finally {
      DbUtil.close(rst);
      DbUtil.close(stmt);
      if (mgr != null)
      {
        mgr.releaseConnection(con);
      }

    }

    return cnt;
  }

  /**
   * Returns a List of all the virtual installations managed by this server.
   *
   * @return List of all the instances that are managed by this server.
   *
   **/
  public List<VirtualInstallation> getAllVirtualInstallations()
  {
    Collection<VirtualInstallation> insts = _hVirtualInstallationTable.values();

    List<VirtualInstallation> vInsts = new ArrayList<VirtualInstallation>();
    for (VirtualInstallation vInst : insts)
      {
        vInsts.add(vInst);
      }
    return vInsts;
  }

  public VirtualHost getDefaultVirtualHost()
    throws VirtualSystemException
  {
    return getVirtualHost(_defaultHost);
  }

  /**
   * Returns the binding mapped to the particular URL hostname. Falls back to the
   * default host if the hostname is not registered, and throws an exception if
   * the binding is offline.
   *
   * @param hostName the hostname by which the request has been made.
   *
   * @return bindings mapped to the installation.
   *
   **/
  public VirtualHost getVirtualHost(String hostName)
    throws VirtualSystemException
  {
    // Hostnames are stored lowercase, so lookups must lowercase too.
    VirtualHost vHost = _hVirtualHostTable.get(hostName.toLowerCase());

    if (null == vHost)
    {
      // Unregistered names resolve to the default host; if there is no default either, vHost stays
      // null here.
      vHost = _hVirtualHostTable.get(_defaultHost.toLowerCase());
    }

    if(!vHost.getOnlineIndicator())
    {
      String msg = "Virtual Installation has been taken offline. It is not available at this time.";
      throw new VirtualSystemException(msg);
    }

    return vHost;
  }

  /**
   * Returns the VirtualHost by ID.
   *
   * @param id the ID of the information system.
   *
   * @return The VirtualHost corresponding to the ID.
   *
   * @throws VirtualSystemException If ID doesn't correspond to a virtual host.
   *
   **/
  public VirtualHost getVirtualHostById(Id id)
      throws VirtualSystemException
  {
    VirtualHost vHost = _hVirtualHostTable.get(id.toExternalString());

    if(null == vHost)
    {
      String msg = buildMessage("platform.vi.err.load.vi.id",
          new Object[]{id.toExternalString()});
      throw new VirtualSystemException(msg);
    }

    return vHost;
  }

  /**
   * Checks whether or not the passed binding is registered in the system.
   *
   * @param hostName the binding under question.
   *
   * @return True if the binding is registered
   *
   * @see #getVirtualHost(String)
   *
   **/
  public boolean hasVirtualHost(String hostName)
  {
    // Unlike getVirtualHost, this does not fall back to the default host.
    return _hVirtualHostTable.containsKey(hostName.toLowerCase());
  }

  private void initVirtualCache(ConfigurationService config)
    throws PersistenceException, InitializationException

  {
    BbPersistenceManager mgr = null;

    try
    {
      PersistenceService svc = PersistenceServiceFactory.getInstance();
      mgr =
        ((Bb6PersistenceService) svc).getAdministrativeDbPersistenceManager();
    }
    catch (Exception e)
    {
      throw new PersistenceException(buildMessage(
        "db.persist.err.no.manager"), e);
    }

    VirtualInstallationDbLoader viLoader =
      (VirtualInstallationDbLoader) mgr.getLoader(
        "VirtualInstallationDbLoader");
    VirtualHostDbLoader vhLoader = (VirtualHostDbLoader) mgr.getLoader(
        "VirtualHostDbLoader");

    for (VirtualHost vHost : vhLoader.loadAll())
    {
      if (!vHost.getOnlineIndicator())
      {
        continue;
      }

      // Stored under both keys so lookups work by hostname and by id; getAllVirtualHosts removes
      // the resulting duplicates.
      _hVirtualHostTable.put(vHost.getHostname().toLowerCase(), vHost);
      _hVirtualHostTable.put(vHost.getId().toExternalString(), vHost);

      // If several hosts are flagged default, the last one loaded wins.
      if (vHost.getIsDefault())
      {
        _defaultHost = vHost.getHostname();
      }
    }

    for (VirtualInstallation vi : viLoader.loadAll())
    {
      // The database contexts are registered before the installation becomes visible in the cache.
      registerVirtualInstallationPersistence(config, vi);
      _hVirtualInstallationTable.put(vi.getId().toExternalString(), vi);
    }

  }

  /**
   * Call this method to update the VI cache. Online hosts whose hostname is not yet in the
   * VirtualHostTable are added to it. Virtual installations that are absent are registered
   * and loaded as well.
   *
   * @param config the ConfigurationService as the source for VI initiation.
   *
   * @throws PersistenceException if the cache fails to load or an owner DbPersistenceManager for the target data types
   *         are unavailable.
   * @throws InitializationException if a virtual installation's persistence cannot be registered.
   */
  public void updateViCache(ConfigurationService config)
      throws PersistenceException, InitializationException
    {
      BbPersistenceManager mgr = null;

      try
        {
          PersistenceService svc = PersistenceServiceFactory.getInstance();
          mgr = ((Bb6PersistenceService)svc).getAdministrativeDbPersistenceManager();
        }
      catch (Exception e)
        {
          throw new PersistenceException(buildMessage("db.persist.err.no.manager"), e);
        }

      VirtualInstallationDbLoader viLoader =
              (VirtualInstallationDbLoader)
            mgr.getLoader("VirtualInstallationDbLoader");
      VirtualHostDbLoader vhLoader =
          (VirtualHostDbLoader)mgr.getLoader("VirtualHostDbLoader");

      // Both the hostname key and the id key are added, so hosts added by this refresh are
      // found by hostname and by getVirtualHostById.
      for (VirtualHost vHost : vhLoader.loadAll())
        {
        if (!vHost.getOnlineIndicator())
        {
          continue;
        }

          if (!_hVirtualHostTable.containsKey(vHost.getHostname().toLowerCase()))
            {
              _hVirtualHostTable.put(vHost.getHostname().toLowerCase(), vHost);
              _hVirtualHostTable.put(vHost.getId().toExternalString(), vHost);

              if (vHost.getIsDefault())
                {
                  _defaultHost = vHost.getHostname();
                }
              }

            // This installation pass runs once per online host, but the containsKey check keeps
            // each installation from being registered twice.
            for (VirtualInstallation vi : viLoader.loadAll())
              {
                if (!_hVirtualInstallationTable.containsKey(vi.getId().toExternalString()))
                  {
                    registerVirtualInstallationPersistence(config, vi);
                    _hVirtualInstallationTable.put(vi.getId().toExternalString(), vi);
                  }
                }
        }
    }

  private String buildMessage(String key)
  {
    return BundleManagerFactory.getInstance().getBundle("platform").getString(
      key);
  }

  private String buildMessage(String key, Object[] args)
  {
    return BundleManagerFactory.getInstance().getBundle("platform").getString(
        key, args);
  }

  /*
   * Registers virtual installation's persistence context (main and statistics data stores).
   */
  private void registerVirtualInstallationPersistence(ConfigurationService config, VirtualInstallation vi)
    throws InitializationException
  {
    //First, create the Blackboard data store descriptors from the templates for the DB type.
    String dbType = vi.getDbType().toLowerCase();

    // The driver template is chosen by lowercase database type, e.g. type Oracle gives key
    // oracle-template and stats key stats-oracle-template.
    String dbKey = dbType + "-template";
    DataStoreDescriptor template =
        JdbcServiceFactory.getInstance().getDatabaseByKey(dbKey).getDescriptor();

    String statDbKey = "stats-" + dbKey;
    DataStoreDescriptor statsTemplate =
        JdbcServiceFactory.getInstance().getDatabaseByKey(statDbKey).getDescriptor();

    DataStoreDescriptor bbDsd = new DataStoreDescriptor();
    DataStoreDescriptor statDsd = new DataStoreDescriptor();
    statDsd.setIsStatisticInstance(true);

    bbDsd.setKey(vi.getBbUid());
    bbDsd.setAppVersion(template.getAppVersion());
    bbDsd.setIsDefault(false);

    statDsd.setKey(vi.getBbUid());
    statDsd.setAppVersion(statsTemplate.getAppVersion());
    statDsd.setIsDefault(false);

    Properties props = config.getBbProperties();

    //Patch the installation instance with the host properties taken from the property set
    //when running the push update tool
    String pushUpdateTool = System.getProperty("BB_RUNNING_PUSHUPDATETOOL", "false");
    // Only the exact string true switches to reading host settings from the property set.
    if ("true".equals(pushUpdateTool))
    {
      initializeVIFromProperties(vi, props);
    }
    else
    {
      vi.setDbInstanceType(
          props.getProperty("bbconfig.database.server.instancenametype.oracle"));
    }

    // The statistics database name and user are both derived from the bbuid.
    String statsName = AbstractDbSchema.getStatsNameForInstance(vi.getBbUid());

    String url = template.getJdbcUrl();
    if (null != url)
    {
      // The template URL holds placeholders such as {db.name} and {db.port}, each replaced with
      // this installation's values.
      String bbUrl = StringUtil.replace(url, DB_NAME, vi.getBbUid());
      bbUrl = StringUtil.replace(bbUrl, DB_PORT, vi.getDbPort() + "");
      bbUrl = StringUtil.replace(bbUrl, DB_SERVER, vi.getDbHost());
      bbUrl = StringUtil.replace(bbUrl, DB_INSTANCE, vi.getDbInstance());
      bbDsd.setJdbcUrl(bbUrl);

      String statUrl = statsTemplate.getJdbcUrl();
      statUrl = StringUtil.replace(statUrl, DB_NAME, statsName);
      statUrl = StringUtil.replace(statUrl, DB_PORT, vi.getStatDbPort() + "");
      statUrl = StringUtil.replace(statUrl, DB_SERVER, vi.getStatDbHost());
      statUrl = StringUtil.replace(statUrl, DB_INSTANCE, vi.getStatisticDbInstance());
      statDsd.setJdbcUrl(statUrl);
    }

    bbDsd.setDbUser(vi.getDbUser());
    bbDsd.setDbPass(vi.getDbPass());
    bbDsd.setDbPort(vi.getDbPort());

    statDsd.setDbUser(statsName);
    statDsd.setDbPass(vi.getStatDbPass());
    statDsd.setDbPort(vi.getStatDbPort());

    String driver = template.getDriver();
    if (driver != null)
    {
      bbDsd.setDriver(driver);
    }
    String statsDriver = statsTemplate.getDriver();
    if (statsDriver != null)
    {
      statDsd.setDriver(statsDriver);
    }

    Properties mainProps = template.getDriverProps();
    if (mainProps != null)
    {
      mainProps = (Properties) mainProps.clone();
      //check VI connection sizes and assume the provided sizes if they are valid

      int minpoolsize = vi.getMinConnPoolSize();
      int maxpoolsize = vi.getMaxConnPoolSize();

      // Negative pool sizes mean none were configured, so the template's sizes are copied back
      // onto the installation instead.
      if (minpoolsize >= 0 && maxpoolsize >= 0)
      {

        Integer minpoolsizeInt = vi.getMinConnPoolSize();

        Integer maxpoolsizeInt = vi.getMaxConnPoolSize();

        // These writes change this installation's own copy of the template's Properties object.
        mainProps.setProperty("MIN_POOL", minpoolsizeInt.toString());
        mainProps.setProperty("MAX_POOL", maxpoolsizeInt.toString());
        mainProps.setProperty("MIN_LP_POOL", "1");
        mainProps.setProperty("MAX_LP_POOL", "1");

        //assign this to BB main internal
        bbDsd.setDriverProps(mainProps);
      }
      else
      {
        String minpoolsizeFromProps = mainProps.getProperty("MIN_POOL", "1");

        // Defaults of 1 and 10 apply when the template sets no pool bounds; a non-numeric value
        // throws NumberFormatException.
        String maxpoolsizeFromProps = mainProps.getProperty("MAX_POOL", "10");

        Integer minpoolsizeInt = Integer.valueOf(minpoolsizeFromProps);
        Integer maxpoolsizeInt = Integer.valueOf(maxpoolsizeFromProps);

        vi.setMinConnPoolSize(minpoolsizeInt);
        vi.setMaxConnPoolSize(maxpoolsizeInt);

        //keep the template's pool settings
        bbDsd.setDriverProps(mainProps);
      }

    }

    Properties statsProps = statsTemplate.getDriverProps();
    if (statsProps != null)
    {
      statDsd.setDriverProps(statsProps);
    }

    bbDsd.setPoolClassName(template.getPoolClassName());
    statDsd.setPoolClassName(statsTemplate.getPoolClassName());

    if (template.getPoolProps() != null)
    {
      // Pool properties are cloned so each context has its own copy, like the main driver
      // properties above.
      Properties poolProps = (Properties) template.getPoolProps().clone();
      bbDsd.setPoolProps(poolProps);
    }

    if (statsTemplate.getPoolProps() != null)
    {
      Properties poolProps = (Properties) statsTemplate.getPoolProps().clone();
      statDsd.setPoolProps(poolProps);
    }

    bbDsd.setDbHost(vi.getDbHost());
    statDsd.setDbHost(vi.getStatDbHost());

    bbDsd.setDbName(vi.getBbUid());
    bbDsd.setDbInstance(vi.getDbInstance());

    statDsd.setDbName(statsName);
    // The statistics context uses the main database instance, not the statistics instance used in
    // its URL.
    statDsd.setDbInstance(vi.getDbInstance());

    // Both contexts are keyed by the same bbuid and told apart by the statistics flag. A database
    // already configured under the bbuid (the default installation's) stays: the containers and
    // loaders made while loading the installations use it.
    if (BbDatabase.getInstance(vi.getBbUid()) == null)
      BbDatabase.registerContext(bbDsd);
    BbDatabase.registerContext(statDsd);

  }

  public static void initializeVIFromProperties(VirtualInstallation vi, Properties props)
  {
    vi.setDbHost(props.getProperty("bbconfig.database.server.fullhostname"));
    vi.setDbPort(Integer.parseInt(props.getProperty("bbconfig.database.server.portnumber")));
    vi.setDbInstanceType(props.getProperty("bbconfig.database.server.instancenametype.oracle"));
    vi.setDbInstance(props.getProperty("bbconfig.database.server.instancename"));
    vi.setStatDbHost(props.getProperty("bbconfig.database.stats.server.name"));
    // The statistics port is taken from the main database port property.
    vi.setStatDbPort(Integer.parseInt(props.getProperty("bbconfig.database.server.portnumber")));
  }

  public static void validateHostName(String toolname, String viHost)
      throws InitializationException
  {
    // Only the first label before a dot is checked; a name starting with a dot is checked whole.
    int index = viHost.indexOf('.');
    if (index > 0)
    {
      viHost = viHost.substring(0, index);
    }
    String msg =
        "%s (HostName=%s): A valid host name can only contain the characters " +
        "(A-Z, a-z, 0-9, _, -) and must start and end with a letter or digit " +
        "and have a maximum length of 63 characters.";

    String errorMsg = String.format(msg, toolname, viHost);
    // 63 is the label length limit; an empty label passes the loops but fails at charAt(0).
    if (viHost.length() > 63)
    {
      throw new InitializationException(errorMsg);
    }
    for (int i = 0; i < viHost.length(); i++)
    {
      char ch = viHost.charAt(i);
      if (!Character.isLetterOrDigit(ch) && ch != '-' && ch != '_')
      {
        throw new InitializationException(errorMsg);
      }
    }
    if (!Character.isLetterOrDigit(viHost.charAt(0)) ||
        !Character.isLetterOrDigit(viHost.charAt(viHost.length() - 1)))
    {
      throw new InitializationException(errorMsg);
    }
  }

}
