/*
 * Ehcache peer provider for the "JMS" scheme that keeps at most one replication peer, which
 * publishes cache changes to a JMS topic and, when listening is on, receives them from it.
 * Construction registers the ehcache_jms discovery service when ehcache.xml is the configured
 * cache file, plus a listener that only logs. The connection work happens in handleBrokerAdd,
 * called by the broker listener of the ActiveMQ initial context factory: it disposes the old peer,
 * replaces the connection, creates publisher and optional subscriber, and starts the connection.
 * The started and closed-or-failed flags it keeps are what that listener reads to decide whether
 * to reconnect.
 */
package blackboard.persist.cache.ehcache.distribution.jms;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.platform.discovery.PeerEventListener;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CachePeer;
import net.sf.ehcache.distribution.jms.AcknowledgementMode;

public class BbJMSCacheManagerPeerProvider implements CacheManagerPeerProvider
{
    public static final String SERVICE_ID = "ehcache_jms";

    private static final String CONFIG_FILE_PARAM = "blackboard.service.persistence.param.cache-config-file";
    private static final String CONFIG_EHCACHE = "ehcache.xml";

    /**
     * Holds at most one peer, since handleBrokerAdd clears it before adding and dispose clears it;
     * the same list object is returned to Ehcache for every cache.
     */
    private final List<CachePeer> _remoteCachePeers = new ArrayList<CachePeer>();

    private final EhcacheJMSPeerEventListener _ehcacheJmsPeerListener;
    private final CacheManager _cacheManager;
    private final boolean _listenToTopic;

    // JMS objects
    private TopicConnection _replicationTopicConnection;
    /**
     * Kept only so dispose can close the publisher's session.
     */
    private TopicSession _topicPublisherSession;
    private TopicPublisher _topicPublisher;
    private TopicSubscriber _topicSubscriber;

    private BbJMSCachePeer _cachePeer;

    /**
     * Set by the connection's exception listener and reset whenever handleBrokerAdd creates a new
     * connection.
     */
    private boolean _connectionClosedOrFailed;

    /**
     * Set once a connection starts and not cleared afterwards, so after the first start only the
     * failure flag can trigger a reconnect from the broker listener.
     */
    private boolean _connectionStarted;
    
    /**
     * @param cacheManager the CacheManager this provider belongs to
     * @param replicationTopicConnection the replication topic connection, may be null
     * @param listenToTopic whether the topic is listened to
     */
    public BbJMSCacheManagerPeerProvider(CacheManager cacheManager, TopicConnection replicationTopicConnection,
                                         boolean listenToTopic) {
        super();
        this._cacheManager = cacheManager;
        this._replicationTopicConnection = replicationTopicConnection;
        this._listenToTopic = listenToTopic;
        _connectionClosedOrFailed = false;
        _connectionStarted = false;

        // Runs before the logging listener is registered, so the service is announced first.
        registerService();

        _ehcacheJmsPeerListener = new EhcacheJMSPeerEventListener();
        PeerDiscoveryManagerFactory.getInstance().registerEventListener(_ehcacheJmsPeerListener);
    }

    /**
     * Register the service with the discovery manager.
     */
    private void registerService() {
        // The ehcache_jms service is only registered if ehcache.xml is the configured cache config file.
        ConfigurationService configSvc = ConfigurationServiceFactory.getInstance();
        String config = configSvc.getBbProperty(CONFIG_FILE_PARAM);
        // Exact, case-sensitive match on the file name; a missing property skips registration.
        if (config != null && config.equals(CONFIG_EHCACHE)) {
            String hostname = configSvc.getBbProperty("bbconfig.appserver.fullhostname");
            PeerDiscoveryManagerFactory.getInstance().registerService(SERVICE_ID, hostname);
        }
    }

    @Override
    public void dispose() throws CacheException {
        String msg = "BbJMSCacheManagerPeerProvider for CacheManager %s being disposed";
        LogServiceFactory.getInstance().logInfo(String.format(msg, _cacheManager.getName()));

        _remoteCachePeers.clear();

        // No peer exists until the first successful handleBrokerAdd.
        if (_cachePeer != null) {
            _cachePeer.dispose();
        }
        JMSUtils.closeMessageProducer(_topicPublisher);
        // A subscriber only exists when listening is on, so it is closed only then.
        if (_listenToTopic) {
            JMSUtils.closeMessageConsumer(_topicSubscriber);
        }
        JMSUtils.closeSession(_topicPublisherSession);
        // Resources close innermost first: producer, consumer, session, then connection.
        JMSUtils.closeConnection(_replicationTopicConnection, _listenToTopic);
    }

    @Override
    public String getScheme() {
        return "JMS";
    }

    @Override
    public long getTimeForClusterToForm() {
        LogServiceFactory.getInstance().logDebug("getTimeForClusterToForm called");
        // Zero means Ehcache does not wait for peers before going on.
        return 0;
    }

    @Override
    public void init() {
    }

    @Override
    public List<CachePeer> listRemoteCachePeers(Ehcache cache) throws CacheException {
        // The cache argument is ignored and the live list itself is returned.
        return _remoteCachePeers;
    }

    @Override
    public void registerPeer(String peer) {
        // Peers come from the broker connection, not from names, so name-based registration is
        // rejected.
        throw new CacheException("Not implemented for JMS");
    }

    @Override
    public void unregisterPeer(String peer) {
        throw new CacheException("Not implemented for JMS");
    }

    /**
     * Called by BbEhCacheActiveMQInitialContextFactory when a new broker comes online.
     *
     * Take the information given and try to connect to it.
     * Any existing cache peer is disposed first and replaced by one on the new connection.
     */
    public void handleBrokerAdd(TopicConnectionFactory topicConnectionFactory, Topic replicationTopic, String acknowledgementMode) {
        TopicSession topicPublisherSession;
        TopicPublisher topicPublisher;
        TopicSubscriber topicSubscriber = null;
        try {
            //Clear previous peer since we only configure one and the list never gets emptied out.
            _remoteCachePeers.clear();
            if (_cachePeer != null)
            {
                _cachePeer.dispose();
            }

            // The previous connection is closed before a new one is created, so an earlier
            // connection, including the one passed to the constructor, is released here.
            JMSUtils.closeConnection(_replicationTopicConnection, _listenToTopic);
            _replicationTopicConnection = topicConnectionFactory.createTopicConnection();
            // Resetting the flag means the broker listener won't reconnect again until this new
            // connection reports an exception.
            _connectionClosedOrFailed = false;

			_replicationTopicConnection.setExceptionListener(new ExceptionListener()
			{
                public void onException(JMSException e)
				{
					// Only the flag is set here; reconnection happens on the next broker-added
					// event that sees it.
					_connectionClosedOrFailed = true;
					LogServiceFactory.getInstance().logError("Exception on replication Connection", e);
				}
			});

            // Converts the acknowledgement mode string from ehcache-jms.xml into the JMS session
            // constant used for both sessions.
            AcknowledgementMode effectiveAcknowledgementMode = AcknowledgementMode.forString(acknowledgementMode);
            topicPublisherSession = _replicationTopicConnection.createTopicSession(false, effectiveAcknowledgementMode.toInt());
            topicPublisher = topicPublisherSession.createPublisher(replicationTopic);

            if (_listenToTopic)
            {
                TopicSession topicSubscriberSession = _replicationTopicConnection.createTopicSession(false, effectiveAcknowledgementMode.toInt());
                // The null selector accepts every message, and noLocal true keeps messages
                // published on this connection from coming back to its own subscriber.
                topicSubscriber = topicSubscriberSession.createSubscriber(replicationTopic, null, true);
            }
        }
        catch (JMSException ex)
        {
            String msg = "Exception while creating JMS connections";
            LogServiceFactory.getInstance().logError(msg, ex);
            // By this point the old peer is disposed and the peer list is empty, so no peer is
            // listed until a later broker add succeeds; the started flag is unchanged.
            throw new CacheException(msg, ex);
        }

        _cachePeer = new BbJMSCachePeer(_cacheManager, topicPublisher, topicPublisherSession);
        _remoteCachePeers.add(_cachePeer);

        try {
            if (topicSubscriber != null)
            {
                // The message listener is set before start, and JMS delivers nothing until a
                // connection is started, so no message arrives before the peer is attached.
                topicSubscriber.setMessageListener(_cachePeer);
            }
            _replicationTopicConnection.start();
            // Only set after start succeeds, so a failed start leaves the broker listener free to
            // retry.
            _connectionStarted = true;
        }
        catch (JMSException ex)
        {
            String msg = "Exception while starting message publishing and listening";
            LogServiceFactory.getInstance().logError(msg, ex);
            throw new CacheException(msg, ex);
        }
        LogServiceFactory.getInstance().logInfo("Broker Add handled and cache peers have subscription now");
    }

    public boolean isConnectionClosedOrFailed()
    {
        return _connectionClosedOrFailed;
    }

    public boolean isConnectionStarted()
    {
        return _connectionStarted;
    }

    /**
     * Only logs discovery events for the ehcache_jms service, and ignores this node's own
     * registration because listenToSelf is false.
     */
    protected static class EhcacheJMSPeerEventListener implements PeerEventListener {

        @Override
        public boolean listenToSelf() {
            return false;
        }

        @Override
        public boolean listensToService(String serviceId) {
            return SERVICE_ID.equals(serviceId);
        }

        @Override
        public void peerAdded(PeerService service) {
            String msg = "BbJMSCacheManagerPeerProvider: EhcacheJMSPeerEventListener - peerAdded - %s";
            LogServiceFactory.getInstance().logInfo(String.format(msg, service.getPayload()));
        }

        @Override
        public void peerRemoved(PeerService service) {
            String msg = "BbJMSCacheManagerPeerProvider: EhcacheJMSPeerEventListener peerRemoved - %s";
            LogServiceFactory.getInstance().logInfo(String.format(msg, service.getPayload()));
        }

        @Override
        public void nodeResumed() {
            String msg = "BbJMSCacheManagerPeerProvider: EhcacheJMSPeerEventListener: nodeResumed";
            LogServiceFactory.getInstance().logInfo(msg);
        }
    }
}
