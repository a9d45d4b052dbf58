package blackboard.platform.messagequeue.impl.activemq;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.impl.ConnectionManagerDataSource;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.Locker;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.broker.jmx.ManagementContext;
import org.apache.activemq.filter.DestinationMapEntry;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.AuthorizationEntry;
import org.apache.activemq.security.AuthorizationPlugin;
import org.apache.activemq.security.DefaultAuthorizationMap;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.activemq.store.PersistenceAdapter;
import org.apache.activemq.store.jdbc.JDBCPersistenceAdapter;
import org.apache.activemq.store.jdbc.LeaseDatabaseLocker;
import org.apache.activemq.store.jdbc.Statements;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;
import org.apache.activemq.usage.MemoryUsage;
import org.apache.activemq.usage.StoreUsage;
import org.apache.activemq.usage.SystemUsage;
import org.apache.activemq.usage.TempUsage;
import org.apache.activemq.util.MemoryPropertyEditor;
import org.apache.commons.beanutils.BeanUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Using application settings and the broker configuration element, 
 * this class will configure a new {@link BrokerService} instance for message queueing.
 */
public class ActiveMQMessageBrokerConfig
{

  private final Element _brokerElem;
  private final Map<String, String> _config;
  private final File _baseDataDirectory;

  // Config parameters
  private static final String CONNECTOR_PORT = "connectorPort";
  private static final String USERNAME = "username";
  private static final String PASSWORD = "password";

  // Broker element attributes
  private static final String BROKER_DATA_DIR = "dataDirectory";

  // Default system usage limits, in bytes
  private static final long SYSTEMUSAGE_MEMORY_LIMIT_DEFAULT = 268435456L;
  private static final long SYSTEMUSAGE_STORE_LIMIT_DEFAULT = 107374182400L;
  private static final long SYSTEMUSAGE_TEMP_LIMIT_DEFAULT = 53687091200L;

  public ActiveMQMessageBrokerConfig(Element brokerElem, Map<String, String> config, File baseDataDirectory)
      throws java.lang.Exception {
    _brokerElem = brokerElem; 
    _config = config;
    _baseDataDirectory = baseDataDirectory;
  }

  /**
   * Creates and configures an {@link BrokerService}.
   */
  public BrokerService generateBroker() throws java.lang.Exception {
    // The order below matters: plugins and the persistence adapter are set before system usage,
    // which reads the adapter from the broker.
    BrokerService broker = new BrokerService();

    // Apply the attributes of the broker configuration element to the broker
    populateFromElementAttributes(broker, _brokerElem, java.util.Arrays.asList(new String[] { BROKER_DATA_DIR}));
    // Treat some properties specially...
    if (_brokerElem.hasAttribute(BROKER_DATA_DIR)) {
      // A relative attribute value such as "activemq-data" becomes a child of the base data
      // directory; an absolute path is used as given by java.io.File.
      File dataDir = new File(_baseDataDirectory, _brokerElem.getAttribute(BROKER_DATA_DIR));
      broker.setDataDirectoryFile(dataDir);
    }
    
    // Handle tmp dir
    File tmpDir = new File(FileSystemServiceFactory.getInstance().getLocalTempDirectory(), "activemq");
    // The temp directory is always placed under the local temp directory, whatever the broker
    // element says.
    FileUtilEx.mkdirs(tmpDir);
    broker.setTmpDataDirectory(tmpDir);

    // JMX support
    if (broker.isUseJmx()) {
      ManagementContext mctx = new ManagementContext();
      // No separate JMX connector is created, so management goes through the platform MBean server
      // only.
      mctx.setCreateConnector(false);
      broker.setManagementContext(mctx);
    }

    List<BrokerPlugin> plugins = new ArrayList<BrokerPlugin>();

    // Simple username/password auth support
    String username = _config.get(USERNAME);
    String password = _config.get(PASSWORD);
    // If either value is empty or missing, no plugins are installed and the broker runs without
    // authentication or authorization.
    if (StringUtil.notEmpty(username) && StringUtil.notEmpty(password)) {
      // Authentication is only added when both a username and a password are configured.
      SimpleAuthenticationPlugin authenticationPlugin = new SimpleAuthenticationPlugin();
      authenticationPlugin.setUsers(java.util.Arrays.asList(new AuthenticationUser[] { new AuthenticationUser(username,
          password, "admins") }));
      plugins.add(authenticationPlugin);

      // Lock-down the broker to admins
      AuthorizationEntry queues = new AuthorizationEntry();
      // ">" is the ActiveMQ wildcard matching every queue name, so the single admins group
      // controls all queues.
      queues.setQueue(">");
      queues.setRead("admins");
      queues.setWrite("admins");
      queues.setAdmin("admins");

      AuthorizationEntry topics = new AuthorizationEntry();
      // Same wildcard for topics, so no destination is left outside the authorization map.
      topics.setTopic(">");
      topics.setRead("admins");
      topics.setWrite("admins");
      topics.setAdmin("admins");

      DefaultAuthorizationMap map = new DefaultAuthorizationMap(java.util.Arrays
          .asList(new DestinationMapEntry[] { queues, topics }));
      AuthorizationPlugin authorizationPlugin = new AuthorizationPlugin(map);

      plugins.add(authorizationPlugin);
    }

    // Plugins are only set when there is at least one, leaving the broker's default plugin list
    // untouched otherwise.
    if (!plugins.isEmpty()) {
      broker.setPlugins(plugins.toArray(new BrokerPlugin[plugins.size()]));
    }

    // ** "EARLY" PERSISTENCE CHECK **
    // The persistence adapter is configured before the system usage below,
    // because the system usage is created from the broker's persistence adapter.
    if (broker.isPersistent()) {
      Element jdbcElem = XmlUtil.getFirstNamedElement(_brokerElem, "jdbcPersistence");
      if (null != jdbcElem) {
        broker.setPersistenceAdapter(getJdbcPersistenceAdapter(jdbcElem, BbDatabase.getDefaultInstance()));
      }
      // If both jdbcPersistence and kahaPersistence are present, KahaDB wins because it is applied
      // last.
      Element kahaElem = XmlUtil.getFirstNamedElement(_brokerElem, "kahaPersistence");
      if (null != kahaElem) {
        // Apply any values from the kahaPersistence element
        KahaDBPersistenceAdapter kaha = new KahaDBPersistenceAdapter();
        // directory is skipped here for the same reason as dataDirectory: it is resolved against
        // the base data directory below.
        populateFromElementAttributes(kaha, kahaElem, java.util.Arrays.asList(new String[] { "directory" })); 
        // Treat some properties specially...
        if (kahaElem.hasAttribute("directory")) {
          File dataDir = new File(_baseDataDirectory, kahaElem.getAttribute("directory"));
          kaha.setDirectory(dataDir);
        }
        broker.setPersistenceAdapter(kaha);
      }
    }

    // ** END "EARLY" PERSISTENCE CHECK **

    // Allow system usage to be configured
    // System usage is a set of limits that will be enforced for a broker
    Element systemUsageElem = XmlUtil.getFirstNamedElement(_brokerElem, "systemUsage");
    if (systemUsageElem != null) {
      // Configure the various memory usage items
      MemoryUsage memoryUsage = new MemoryUsage();
      // Defaults are 256 MiB memory (268435456), 100 GiB store (107374182400) and 50 GiB temp
      // (53687091200).
      long memLimit = getSystemUsageLimitConfig(systemUsageElem, "memoryUsage", SYSTEMUSAGE_MEMORY_LIMIT_DEFAULT);
      memoryUsage.setLimit(memLimit);

      StoreUsage storeUsage = new StoreUsage();
      long storeLimit = getSystemUsageLimitConfig(systemUsageElem, "storeUsage", SYSTEMUSAGE_STORE_LIMIT_DEFAULT);
      storeUsage.setLimit(storeLimit);

      TempUsage tempUsage = new TempUsage();
      long tempLimit = getSystemUsageLimitConfig(systemUsageElem, "tempUsage", SYSTEMUSAGE_TEMP_LIMIT_DEFAULT);
      tempUsage.setLimit(tempLimit);
      
      // The persistence adapter must already be set, since the store usage is tied to whichever
      // adapter the broker holds now.
      SystemUsage systemUsage = new SystemUsage("Main", broker.getPersistenceAdapter(), broker.getTempDataStore(),
          broker.getJobSchedulerStore());
      systemUsage.setMemoryUsage(memoryUsage);
      systemUsage.setStoreUsage(storeUsage);
      systemUsage.setTempUsage(tempUsage);
      broker.setSystemUsage(systemUsage);
    }

    Element transportConnectors = XmlUtil.getFirstNamedElement(_brokerElem, "transportConnectors");
    if (transportConnectors != null) {
      NodeList connectors = transportConnectors.getElementsByTagName("transportConnector");
      // getElementsByTagName searches all descendants, so nested transportConnector elements are
      // picked up too.
      for (int i = 0, length = connectors.getLength(); i < length; i++) {
        Element connectorElem = (Element) connectors.item(i);
        TransportConnector connector = new TransportConnector();

        List<String> ignoredAttributes = java.util.Arrays.asList(new String[] { "uri", "discoveryUri" });
        populateFromElementAttributes(connector, connectorElem, ignoredAttributes);
        
        // Treat some properties specially...
        if (connectorElem.hasAttribute("uri")) {
          URI u = new URI(connectorElem.getAttribute("uri"));
          // Check to see if a connector port was set in the config
          if (_config.containsKey(CONNECTOR_PORT)) {
            try {
              int newPort = Integer.parseInt(_config.get(CONNECTOR_PORT));
              if (newPort != u.getPort())
              // Create a new URI with the specified port
              {
                // Rebuilding from parts keeps scheme, host, path and query and changes only the
                // port.
                u = new URI(u.getScheme(), u.getUserInfo(), u.getHost(), newPort, u.getPath(), u.getQuery(),
                    u.getFragment());
              }
            } catch (NumberFormatException | URISyntaxException ex) {
              // If port was not valid, log a warning and continue with default connector URI.
              LogServiceFactory.getInstance().logWarning("Invalid connector port specified. Continuing with default connector URI.",
                  ex);
            }
          }
          connector.setUri(u);
        }
        if (connectorElem.hasAttribute("discoveryUri")) {
          connector.setDiscoveryUri(new URI(connectorElem.getAttribute("discoveryUri")));
        }

        broker.addConnector(connector);
      }
    }

    return broker;
  }

  /** 
   * Gets a system usage limit (as a long) from the given system usage element, if possible. 
   * Otherwise, use a (user-passed) default value as appropriate.
   */
  private long getSystemUsageLimitConfig(Element systemUsageElem, String systemUsageElemProp,
      long defaultLimit) {
    // The default is kept when the child element is absent, its limit attribute is empty, or the
    // value cannot be parsed.
    long limit = defaultLimit;

    NodeList usageNodes = systemUsageElem.getElementsByTagName(systemUsageElemProp);
    if (usageNodes.getLength() > 0) {
      Element usageElem = (Element) usageNodes.item(0);
      String limitStr = usageElem.getAttribute("limit");
      if (StringUtil.notEmpty(limitStr)) {
        long limitLong = parseSystemUsageAsFileSizeInBytes(limitStr);
        // A negative result is the parse-failure marker from parseSystemUsageAsFileSizeInBytes, so
        // it falls back to the default.
        if (limitLong >= 0) {
          limit = limitLong;
        }
      }
    }
    return limit;
  }

  /** Turns String file size into long file size. Accepts text like "64mb" and "1gb". */
  protected long parseSystemUsageAsFileSizeInBytes(String sizeStr) {
    // Returns -1 on parse failure; callers treat any negative value as "not set".
    long sizeLong = -1;
    try {
      MemoryPropertyEditor propertyEditor = new MemoryPropertyEditor();
      propertyEditor.setAsText(sizeStr);
      sizeLong = (Long) propertyEditor.getValue();
    } catch (IllegalArgumentException iae) {
      // Returning -1 as an error indicator. If the propertyEditor returned an unlikely -1 for some
      //  other issue with some reason, we'll just handle it in the same fashion anyway.
      sizeLong = -1;
    }
    return sizeLong;
  }

  PersistenceAdapter getJdbcPersistenceAdapter(Element jdbcElem, BbDatabase db)
      throws java.lang.Exception {
    ConnectionManager cm = db.getConnectionManager();

    JDBCPersistenceAdapter jdbc = new JDBCPersistenceAdapter();
    // Treat some properties specially...

    populateFromElementAttributes(jdbc, jdbcElem, java.util.Arrays.asList(new String[] { "createTablesOnStartup" }));

    if (jdbcElem.hasAttribute("createTablesOnStartup")) {
      // On SQL Server createTablesOnStartup is forced to true regardless of the configured value.
      String attrValue = BbDatabase.getDefaultInstance().isSqlServer() ? Boolean.TRUE.toString() : jdbcElem
          .getAttribute("createTablesOnStartup");
      BeanUtils.setProperty(jdbc, "createTablesOnStartup", attrValue);
    }

    // Statements is optional but we'll create an instance of it from beans to be configured
    Element statementsElem = XmlUtil.getFirstNamedElement(jdbcElem, "statements");
    if (null != statementsElem) {
      Statements statements = new Statements();
      populateFromElementAttributes(statements, statementsElem, null);
      jdbc.setStatements(statements);
    }

    // set the datasource + transaction isolation level in a tidy way
    Connection conn = null;
    try {
      // A connection is borrowed only to read the isolation level, so the adapter uses the same
      // level as the platform's connections.
      conn = cm.getConnection();

      jdbc.setDataSource(new ConnectionManagerDataSource(cm));
      jdbc.setTransactionIsolation(conn.getTransactionIsolation());
    } finally {
      // Released in finally so a failure while reading the isolation level does not leak the
      // connection; conn may be null here.
      cm.releaseConnection(conn);
    }
    
    // There could be a "locker" element.  
    //  If this element does exist, setup a configured DatabaseLocker for the JDBCPersistenceAdapter object.
    Element lockerElem = XmlUtil.getFirstNamedElement(jdbcElem, "locker");
    if (null != lockerElem) {
      
      // Only the lease-database-locker is supported.
      NodeList leaseLocker = lockerElem.getElementsByTagName("lease-database-locker");
      if (leaseLocker.getLength() > 0) {
        Locker locker = new LeaseDatabaseLocker();
        // Use the first lease-database-locker element in the locker element.
        Element leaseLockerElem = (Element) leaseLocker.item(0);
        // Setup the locker object using properties in the lease-database-locker element
        populateFromElementAttributes(locker, leaseLockerElem, null);
        // The lease holder ID is the application server's machine name
        String leaseHolderId = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.machinename");
        ((LeaseDatabaseLocker)locker).setLeaseHolderId(leaseHolderId);

        jdbc.setLocker(locker);
      }
    }

    return jdbc;
  }

  // Clones the values of bean props from the element's attributes to the bean object
  //  as long as the attribute's name isn't in the list of ignored attributes
  public static void populateFromElementAttributes(Object bean, Element e, List<String> ignoredAttributes)
      throws java.lang.Exception {
    for (Attr attr : getAttributes(e)) {
      // "continue" if it's in the "ignored" list
      if (ignoredAttributes != null && ignoredAttributes.contains(attr.getName())) {
        continue;
      }
      // Every attribute name must match a writable bean property on the target; values are
      // converted from text by BeanUtils.
      BeanUtils.setProperty(bean, attr.getName(), attr.getValue());
    }
  }

  private static List<Attr> getAttributes(Element elem) throws java.lang.Exception 
  {
    List<Attr> result = new ArrayList<Attr>();
    NamedNodeMap attrs = elem.getAttributes();
    for (int i = 0, length = attrs.getLength(); i < length; i++) {
      result.add((Attr) attrs.item(i));
    }
    return result;
  }

}
