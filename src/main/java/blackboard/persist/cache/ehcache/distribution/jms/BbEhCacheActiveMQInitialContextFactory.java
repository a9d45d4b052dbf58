/*
 * Builds the JNDI context that Ehcache's JMS replication uses to find its ActiveMQ topic
 * connection factory and replication topic, and reconnects replication when message brokers
 * appear. The constructor reads the binding names, context factory name and acknowledgement mode
 * from the peer provider properties in ehcache-jms.xml, then registers a broker listener with peer
 * discovery. getInitialContext binds a connection factory, configured from the message-queue
 * client settings, and a topic under those names. When discovery reports a broker, the listener
 * looks both objects up at the broker's URL, hands them to the cache manager's JMS peer provider
 * and flushes all caches; broker removal and node resume also flush.
 */
package blackboard.persist.cache.ehcache.distribution.jms;

import blackboard.persist.cache.CacheEhService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerDiscoveryManager;
import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.platform.discovery.PeerEventListener;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.impl.activemq.ActiveMQMessageBrokerConfig;
import blackboard.xml.XmlUtil;

import com.google.common.base.Splitter;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  An InitialContextFactory for ActiveMQ (the open source Java Message Service implementation).
 */
public class BbEhCacheActiveMQInitialContextFactory extends ActiveMQInitialContextFactory
{
    /**
     * Discovery service id the broker listener reacts to; peers registered under any other id
     * never reach peerAdded or peerRemoved here.
     */
    private static final String BROKER_SERVICE_ID = "activemq_broker";

    private static final String ACTIVEMQ_CONFIG_FILE_PARAM = "blackboard.service.messagequeue.param.config";
    private static final String ACTIVEMQ_CONFIG = "config/message-queue-service-config.xml";
    private static final String EHCACHE_JMS_PATH = "config/internal/ehcache-jms.xml";
    private static final String MESSAGE_QUEUE_USERNAME = "messageQueueService";

    /**
     * These four are read from the map that getProviderProperties returns, so the constructor
     * depends on ehcache-jms.xml being readable and holding these keys.
     */
    private final String INITIAL_CONTEXT_FACTORY_NAME;
    private final String TOPIC_CONNECTION_FACTORY_BINDING_NAME;
    private final String TOPIC_BINDING_NAME;
    private final String ACKNOWLEDGEMENT_MODE;

    private final BrokerEventListener _brokerEventListener;
    
    /**
     * Written into the environment and the bound data on every getInitialContext call; it is never
     * reassigned here, so every context built by this factory points at this discovery URL.
     */
    private String _brokerURL = "discovery:(peerdiscovery://localhost)?maxReconnectAttempts=12";

    {
        // Instance initializers run before the constructor body, so the listener already exists
        // when registerBrokerEventListener passes it to peer discovery.
        _brokerEventListener = new BrokerEventListener();
    }

    public BbEhCacheActiveMQInitialContextFactory() {
        // Registration is skipped when any BrokerEventListener is already registered, so only the
        // first instance of this factory gets its listener registered; because the listener is an
        // inner class, broker events then use that first instance's binding names.
        registerBrokerEventListener();
        Map<String,String> propMap = getProviderProperties();
        INITIAL_CONTEXT_FACTORY_NAME = propMap.get("initialContextFactoryName");
        TOPIC_CONNECTION_FACTORY_BINDING_NAME = propMap.get("replicationTopicConnectionFactoryBindingName");
        TOPIC_BINDING_NAME = propMap.get("replicationTopicBindingName");
        ACKNOWLEDGEMENT_MODE = propMap.get("acknowledgementMode");
    }

    @Override
    public Context getInitialContext(Hashtable environment) throws NamingException
    {
        // Holds the objects the returned context resolves, keyed by binding name; a
        // ConcurrentHashMap rejects null keys and values, so a missing binding name makes put
        // throw.
        Map<String, Object> data = new ConcurrentHashMap<>(16, 0.9F, 1);

        ActiveMQConnectionFactory connFactory = null;

        // Any provider URL the caller supplied is replaced, so the connection factory created from
        // this environment targets the discovery URL.
        environment.put("java.naming.provider.url", _brokerURL);

        try
        {
            connFactory = createConnectionFactory(environment);

            try
            {
                // These client attributes are not copied onto the connection factory.
                List<String> excludeAttributes = Arrays.asList("initConnections", "maxIdleConnections", "retryCount");
                // A failure here, including a null element when the config file can't be read, is
                // only logged and the factory keeps the settings it was created with.
                ActiveMQMessageBrokerConfig.populateFromElementAttributes(connFactory, this.getActiveMQClientConfig(), excludeAttributes);
            }
            catch (Exception e)
            {
                LogServiceFactory.getInstance().logError("Error when populating ActiveMQ client settings from the configuration file", e);
            }

            // Credentials are set after the attribute copy, so the config file's client element
            // cannot override them.
            connFactory.setUserName(MESSAGE_QUEUE_USERNAME);
            connFactory.setPassword(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.messagequeue.password"));

            data.put(TOPIC_CONNECTION_FACTORY_BINDING_NAME, connFactory);

        }
        catch (URISyntaxException e) {
            LogServiceFactory.getInstance().logError("Error initialisating ConnectionFactory", e);
            // getInitialContext may only throw NamingException, so the URI error is rethrown as
            // one; only its message is carried over, not the cause.
            throw new NamingException("Error initialisating ConnectionFactory with message "+e.getMessage());
        }

        data.put("providerURL", _brokerURL);
        // createTopic makes a topic named after its binding name, and it is bound under that same
        // name.
        data.put(TOPIC_BINDING_NAME, createTopic(TOPIC_BINDING_NAME));

        // Lookups on the returned context resolve against the entries in data.
        return createContext(environment, data);
    }

    /**
     * Splits the properties attribute of the first cacheManagerPeerProviderFactory element on
     * commas, trims each entry and splits it on '='; for example "a=b, c=d" gives {a=b, c=d}. An
     * entry without '=' or a repeated key makes the split throw, and any failure is logged and
     * null is returned.
     */
    private Map<String,String> getProviderProperties() {
        File configFile = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), EHCACHE_JMS_PATH);
        Document config = null;
        try {
            config = XmlUtil.createDocFromFile(configFile.getAbsolutePath());
            Element rootElem = config.getDocumentElement();
            Element cachePeerProviderFactoryElem = XmlUtil.getFirstNamedElement(rootElem, "cacheManagerPeerProviderFactory");
            String properties = cachePeerProviderFactoryElem.getAttribute("properties");
            Splitter splitter = Splitter.on(',');
            Map<String,String> propMap = splitter.trimResults().withKeyValueSeparator("=").split(properties);
            return propMap;
        } catch (Exception e) {
            LogServiceFactory.getInstance().logError("Error in reading from ehcache-jms.xml",e);
        }
        return null;
    }

    /**
     * The file path comes from a configuration property, defaulting to
     * config/message-queue-service-config.xml under the Blackboard directory; the result is the
     * first client element inside the first activeMQ element, or null when reading or parsing
     * fails.
     */
    private Element getActiveMQClientConfig()
    {
        ConfigurationService configSvc = ConfigurationServiceFactory.getInstance();
        String activeMQConfig = configSvc.getBbProperty(ACTIVEMQ_CONFIG_FILE_PARAM,
                ACTIVEMQ_CONFIG);
        File configFile = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), activeMQConfig);
        try
        {
            Document config = XmlUtil.createDocFromFile(configFile.getAbsolutePath());
            Element rootElem = config.getDocumentElement();
            Element activeMQElem = XmlUtil.getFirstNamedElement(rootElem, "activeMQ");
            Element clientElem = XmlUtil.getFirstNamedElement(activeMQElem, "client");
            return clientElem;
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logError(
                    "Error in reading from message-queue-service-config file", e);
        }
        return null;
    }

    /**
     * Register the broker event listener with the peer discovery manager,
     * unless one is already registered.
     */
    private void registerBrokerEventListener()
    {
      // The duplicate check is by type, not identity, so a listener from another instance of this
      // factory also counts as already registered.
      PeerDiscoveryManager peerMgr = PeerDiscoveryManagerFactory.getInstance();
      List<PeerEventListener> peerEventListeners = peerMgr.getEventListeners();
      for (PeerEventListener listener : peerEventListeners)
      {
          if (listener instanceof BrokerEventListener)
          {
              LogServiceFactory.getInstance().logInfo("Tried to re-register the message broker event listener.");
              return;
          }
      }
      peerMgr.registerEventListener(getBrokerEventListener());
    }

    private BbJMSCacheManagerPeerProvider getCacheMgrPeerProvider() {
        // Assumes the cache manager named "CacheEhImpl" exists and that its "JMS" provider is a
        // BbJMSCacheManagerPeerProvider, the scheme that class reports; the result is null when no
        // JMS provider is registered.
        CacheManager manager = CacheManager.getCacheManager("CacheEhImpl");
        CacheManagerPeerProvider cacheManagerPeerProvider = manager.getCacheManagerPeerProvider("JMS");
        return (BbJMSCacheManagerPeerProvider) cacheManagerPeerProvider;
    }

    private BrokerEventListener getBrokerEventListener()
    {
        return _brokerEventListener;
    }

    /**
     * Message broker peer listener.
     * Connects the cache peer provider to newly added brokers and flushes the caches on broker changes.
     */
    protected class BrokerEventListener implements PeerEventListener
    {
        @Override
        public boolean listensToService(String serviceId)
        {
            return BROKER_SERVICE_ID.equals(serviceId);
        }

        @Override
        public boolean listenToSelf()
        {
            // A broker announced by this same node also triggers peerAdded, so a local broker gets
            // connected to.
            return true;
        }

        @Override
        public void peerAdded(PeerService service)
        {
            LogServiceFactory.getInstance().logInfo("Broker add event occured.");
            BbJMSCacheManagerPeerProvider peerProvider = getCacheMgrPeerProvider();

            // Reconnects only when the provider has never started a connection or its exception
            // listener has marked the current one failed; a healthy connection is left alone, so
            // repeated broker announcements don't replace it.
            if(peerProvider != null
                && (!peerProvider.isConnectionStarted() || peerProvider.isConnectionClosedOrFailed()))
            {
                // The discovery payload is used as the provider URL for the lookup; if
                // handleBrokerAdd throws, the flush below is skipped.
                handleBrokerAdd(service.getPayload());
                LogServiceFactory.getInstance().logInfo("BbEhCacheActiveMQInitialContextFactory: peerAdded: Flushing all caches");
                CacheEhService.Factory.getInstance().flushCache();
            }
        }

        @Override
        public void peerRemoved(PeerService service)
        {
            LogServiceFactory.getInstance().logInfo("Broker remove event occured.");
            LogServiceFactory.getInstance().logInfo("BbEhCacheActiveMQInitialContextFactory: peerRemoved: Flushing all caches");
            // Removal only flushes; the existing JMS connection is left for the exception listener
            // to mark as failed.
            CacheEhService.Factory.getInstance().flushCache();
        }

        @Override
        public void nodeResumed()
        {
            LogServiceFactory.getInstance().logInfo("BbEhCacheActiveMQInitialContextFactory: BrokerEventListener: Node Resumed.");
            LogServiceFactory.getInstance().logInfo("BbEhCacheActiveMQInitialContextFactory: nodeResumed: Flushing all caches");
            CacheEhService.Factory.getInstance().flushCache();
        }

        /**
         * Creates a short-lived InitialContext through the configured context factory at the
         * broker's URL, looks up the connection factory and topic, closes the context and passes
         * both objects with the acknowledgement mode to the peer provider, which opens the actual
         * connection.
         */
        private void handleBrokerAdd(String pProviderURL)
        {
            Properties env = new Properties();
            env.put("replicationTopicConnectionFactoryBindingName", TOPIC_CONNECTION_FACTORY_BINDING_NAME);
            env.put("replicationTopicBindingName", TOPIC_BINDING_NAME);
            env.put("java.naming.provider.url", pProviderURL);
            env.put("java.naming.factory.initial", INITIAL_CONTEXT_FACTORY_NAME);
            Context context = null;
            TopicConnectionFactory topicConnectionFactory = null;
            Topic replicationTopic = null;
            try
            {
                context = new InitialContext(env);
                topicConnectionFactory = (TopicConnectionFactory)lookup(context, TOPIC_CONNECTION_FACTORY_BINDING_NAME);
                replicationTopic = (Topic)lookup(context, TOPIC_BINDING_NAME);
            }
            catch (NamingException e)
            {
                LogServiceFactory.getInstance().logError("Error when handling broker change", e);
                // On a failed lookup the provider is left untouched; the finally block still
                // closes the context before returning.
                return;
            }
            finally
            {
                try
                {
                    if(context != null)
                    {
                        context.close();
                    }
                }
                catch (NamingException e)
                {
                    LogServiceFactory.getInstance().logError("Exception while closing context", e);
                }
            }

            // Fetched again rather than passed in; peerAdded has already checked that it is not
            // null.
            BbJMSCacheManagerPeerProvider providerToUpdate = getCacheMgrPeerProvider();
            providerToUpdate.handleBrokerAdd(topicConnectionFactory, replicationTopic, ACKNOWLEDGEMENT_MODE);
        }

        /**
         * Lookup and throw a meaningful nameNotFound exception.
         * <p/>
         * The stock one is not nice enough to tell you which name it is looking for
         */
        private Object lookup(Context ctx, String name) throws NamingException
        {
            // Only NameNotFoundException is logged with the name; other NamingExceptions propagate
            // without this log.
            try {
                LogServiceFactory.getInstance().logDebug("Looking up " + name);
                return ctx.lookup(name);
            }
            catch (NameNotFoundException e) {
                LogServiceFactory.getInstance().logError("Could not find name [" + name + "].", e);
                throw e;
            }
        }

    }
}
