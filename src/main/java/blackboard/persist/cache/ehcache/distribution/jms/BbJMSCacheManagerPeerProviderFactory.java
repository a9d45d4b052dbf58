/*
 * Creates the JMS peer provider from the properties in the cache configuration: it reads the
 * context factory name, provider URL, binding names and listen flag, builds a JNDI context, looks
 * up the topic connection factory and opens a topic connection for the provider. If the context
 * can't be created, the provider is built with no connection and waits for a broker-added event to
 * get one. A failed lookup or connection is rethrown as a CacheException.
 */
package blackboard.persist.cache.ehcache.distribution.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CacheManagerPeerProviderFactory;
import net.sf.ehcache.distribution.jms.JMSUtil;
import net.sf.ehcache.util.PropertyUtil;

/**
 * A factory for BbJMSCacheManagerPeerProvider.
 */
public class BbJMSCacheManagerPeerProviderFactory extends CacheManagerPeerProviderFactory {

    /**
     * Create a <code>BbJMSCacheManagerPeerProvider</code>.
     * If the initial context can't be created, the provider is created without a connection.
     *
     * @param cacheManager the CacheManager to associate the CacheManagerPeerProvider with
     * @param properties the provider properties from the cache configuration
     * @return the peer provider
     */
    public CacheManagerPeerProvider createCachePeerProvider(CacheManager cacheManager, Properties properties) {
        String initialContextFactoryName = PropertyUtil.extractAndLogProperty("initialContextFactoryName", properties);
        String providerURL = PropertyUtil.extractAndLogProperty("providerURL", properties);
        String replicationTopicBindingName = PropertyUtil.extractAndLogProperty("replicationTopicBindingName", properties);
        String replicationTopicConnectionFactoryBindingName = PropertyUtil
                .extractAndLogProperty("replicationTopicConnectionFactoryBindingName", properties);
        // A missing listenToTopic property means the provider listens to the topic; only a present
        // value is parsed as a boolean.
        String listenToTopicString = PropertyUtil.extractAndLogProperty("listenToTopic", properties);

        // Do we listen to the topic?
        boolean listenToTopic = listenToTopicString == null || PropertyUtil.parseBoolean(listenToTopicString);

        TopicConnection replicationTopicConnection;
        Context context = null;
        try {
            // The context is built only from the factory name, provider URL and the two binding
            // names; the other arguments are left null.
            context = JMSUtil.createInitialContext(null, null, initialContextFactoryName, null, providerURL,
                                                   replicationTopicBindingName, replicationTopicConnectionFactoryBindingName, null, null);
        }
        catch (CacheException ne) {
            // Any failure to build the context is swallowed here, so cache startup continues
            // without replication until a broker is added.
            return new BbJMSCacheManagerPeerProvider(cacheManager, null, listenToTopic);
        }

        TopicConnectionFactory topicConnectionFactory;

        try {
            topicConnectionFactory = (TopicConnectionFactory) JMSUtil.lookup(context, replicationTopicConnectionFactoryBindingName);
            // The context is closed once the connection factory has been found; only the factory
            // is needed afterwards.
            JMSUtil.closeContext(context);
        }
        catch (NamingException ne) {
            throw new CacheException("NamingException " + ne.getMessage(), ne);
        }
        //now we have the topicConnectionFactory
        try {
            // The connection is created but not started; the provider's first handleBrokerAdd
            // closes it and opens a fresh one, or dispose closes it.
            replicationTopicConnection = topicConnectionFactory.createTopicConnection();
        }
        catch (JMSException e) {
            throw new CacheException("Problem creating connections: " + e.getMessage(), e);
        }

        return new BbJMSCacheManagerPeerProvider(cacheManager, replicationTopicConnection, listenToTopic);
    }
}
