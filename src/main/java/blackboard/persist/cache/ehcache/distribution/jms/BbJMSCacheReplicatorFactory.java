/*
 * Turns a replication properties map into a replicator, reading each setting with its own default
 * and passing the cache name along so the replicator can label its asynchronous replication
 * thread. The one-argument override delegates to the two-argument method with a fixed placeholder
 * name.
 */
package blackboard.persist.cache.ehcache.distribution.jms;

import java.util.Properties;

import net.sf.ehcache.distribution.jms.JMSCacheReplicatorFactory;
import net.sf.ehcache.event.CacheEventListener;

/**
 * Extends net.sf.ehcache.distribution.jms.JMSCacheReplicatorFactory to support custom threads
 * names.
 */
public class BbJMSCacheReplicatorFactory extends JMSCacheReplicatorFactory
{
  /**
   * Property keys looked up in the listener's configuration properties.
   */
  private static final String REPLICATE_PUTS = "replicatePuts";
  private static final String REPLICATE_UPDATES = "replicateUpdates";
  private static final String REPLICATE_UPDATES_VIA_COPY = "replicateUpdatesViaCopy";
  private static final String REPLICATE_REMOVALS = "replicateRemovals";
  private static final String REPLICATE_ASYNCHRONOUSLY = "replicateAsynchronously";
  private static final String ASYNCHRONOUS_REPLICATION_INTERVAL_MILLIS = "asynchronousReplicationIntervalMillis";

  /**
   * {@inheritDoc}
   */
  @Override
  public CacheEventListener createCacheEventListener(Properties properties)
  {
    // Without a cache name, the replication thread is renamed "JMS Replication Thread:Unknown".
    return createCacheEventListener(properties, "Unknown");
  }

  /**
   * Create a cache event listener with a custom thread name.
   *
   * @param properties replication settings
   * @param cacheName name of the cache, used in the replication thread name
   * @return the replicator
   */
  public CacheEventListener createCacheEventListener(Properties properties, String cacheName)
  {
    boolean replicatePuts = extractBooleanProperty(properties, REPLICATE_PUTS, false);
    // Only updates default to on: with empty properties the replicator sends updates and nothing
    // else, and since copying defaults to off, each update goes out as a removal.
    boolean replicateUpdates = extractBooleanProperty(properties, REPLICATE_UPDATES, true);
    boolean replicateUpdatesViaCopy = extractBooleanProperty(properties, REPLICATE_UPDATES_VIA_COPY, false);
    boolean replicateRemovals = extractBooleanProperty(properties, REPLICATE_REMOVALS, false);
    boolean replicateAsync = extractBooleanProperty(properties, REPLICATE_ASYNCHRONOUSLY, false);
    // When the interval key is absent, 1000 ms is used.
    long asyncTime = extractAsynchronousReplicationIntervalMillis(properties,
                                                                  ASYNCHRONOUS_REPLICATION_INTERVAL_MILLIS, 1000L);
    return new BbJMSCacheReplicator(replicatePuts, replicateUpdates, replicateUpdatesViaCopy, replicateRemovals, replicateAsync, asyncTime, cacheName);
  }
}
