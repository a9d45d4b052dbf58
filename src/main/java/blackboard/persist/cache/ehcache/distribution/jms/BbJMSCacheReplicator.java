package blackboard.persist.cache.ehcache.distribution.jms;

import blackboard.platform.log.LogServiceFactory;

import java.io.Serializable;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.distribution.jms.Action;
import net.sf.ehcache.distribution.jms.JMSCacheReplicator;
import net.sf.ehcache.distribution.jms.JMSEventMessage;

/**
 * Decorates {@link net.sf.ehcache.distribution.jms.JMSCacheReplicator} to support custom thread names.
 */
public class BbJMSCacheReplicator extends JMSCacheReplicator
{
  /**
   * Kept here as well as passed to super so notifyElementUpdated can decide update handling
   * without depending on superclass fields.
   */
  private final boolean _replicateUpdates;
  private final boolean _replicateUpdatesViaCopy;
  private final String _cacheName;

  /**
   * Create an instance. See {@link net.sf.ehcache.distribution.jms.JMSCacheReplicator#JMSCacheReplicator(boolean, boolean, boolean, boolean, boolean, long)}.
   *
   * @param cacheName name of the cache, appended to the replication thread name
   */
  public BbJMSCacheReplicator(boolean replicatePuts, boolean replicateUpdates,
                                 boolean replicateUpdatesViaCopy, boolean replicateRemovals, boolean replicateAsync,
                                 long asynchronousReplicationInterval, String cacheName)
  {
    super(replicatePuts, replicateUpdates, replicateUpdatesViaCopy, replicateRemovals, replicateAsync, asynchronousReplicationInterval);
    this._replicateUpdates = replicateUpdates;
    this._replicateUpdatesViaCopy = replicateUpdatesViaCopy;
    this._cacheName = cacheName;
  }

  /**
   * Called immediately after an element has been put into the cache and the element already existed in the cache. This
   * is thus an update.
   * <p/>
   * The {@link net.sf.ehcache.Cache#put(net.sf.ehcache.Element)} method
   * will block until this method returns.
   * <p/>
   * Implementers should be careful not to modify the element. The element is the
   * same one that the caller has a reference to.
   *
   * @param cache   the cache emitting the notification
   * @param element the element which was just put into the cache.
   */
  public void notifyElementUpdated(final Ehcache cache, final Element element) throws CacheException
  {
    // Checked before anything else so a disposed replicator sends nothing and logs nothing.
    if (notAlive())
    {
      return;
    }
    if (!_replicateUpdates)
    {
      return;
    }
    // Both message kinds carry the key, so an unserializable key stops replication in either mode.
    if (!element.isKeySerializable())
    {
      String msg = "Key %s is not Serializable and cannot be replicated.";
      LogServiceFactory.getInstance().logWarning(String.format(msg, element.getObjectKey()));
      return;
    }
    // A non-serializable value only blocks copy mode; removal by key still works because it needs
    // just a serializable key.
    if (!element.isSerializable() && _replicateUpdatesViaCopy)
    {
      String msg = "Object with key %s is not Serializable and cannot be replicated";
      LogServiceFactory.getInstance().logWarning(String.format(msg, element.getObjectKey()));
      return;
    }

    // With copy the full element travels as a PUT; without it only the key is sent as a REMOVE, so
    // other nodes drop their entry and reload it on demand.
    if (_replicateUpdatesViaCopy)
    {
      replicatePut(cache, element);
    }
    else
    {
      replicateRemoval(cache, element);
    }
  }

  private void replicatePut(final Ehcache cache, final Element element)
  {
    // The cast holds because notifyElementUpdated checks isKeySerializable before either replicate
    // method is called.
    JMSEventMessage eventMessage = new JMSEventMessage(Action.PUT, (Serializable) element.getObjectKey(), element, cache.getName(), null);
    sendNotification(cache, eventMessage);
  }

  private void replicateRemoval(final Ehcache cache, final Element element)
  {
    JMSEventMessage eventMessage = new JMSEventMessage(Action.REMOVE, (Serializable) element.getObjectKey(), null, cache.getName(), null);
    sendNotification(cache, eventMessage);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getAsynchronousReplicationInterval()
  {
    //replicator is probably in a running thread for the first time
    //rename that thread before returning
    String threadName = Thread.currentThread().getName();
    // Only the generic name is replaced, so later calls on an already renamed thread leave it as
    // is; a thread under any other name is never touched.
    if (threadName.equals("JMS Replication Thread"))
    {
      Thread.currentThread().setName("JMS Replication Thread:" + _cacheName);
    }
    return super.getAsynchronousReplicationInterval();
  }

}
