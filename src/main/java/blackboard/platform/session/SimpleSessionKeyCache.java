/*
 * Cache whose keys are scoped to the current request's session: get, remove and put each prefix
 * the key with that session's ID MD5 and a colon. Each instance registers itself with the session
 * key manager so one session's entries can be flushed across all caches.
 */
package blackboard.platform.session;

import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.impl.AbstractNativeEhCache;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;

public class SimpleSessionKeyCache<V> extends AbstractNativeEhCache<String,V> implements ISessionKeyCache
{

  String _cacheName0;

  public SimpleSessionKeyCache(String cacheName)
  {
    super(cacheName, CacheEhService.Factory.getInstance(), Optional.absent());
    _cacheName0 = cacheName;
    SessionKeyManager.getInstance().registerCache(this);
  }

  @Override
  public Optional<V> get(String key)
  {
    return super.get(generateKey(key));
  }

  @Override
  public void remove(String key)
  {
    super.remove(generateKey(key));
  }

  @Override
  protected void putInternal(String key, V value, boolean onlyIfAbsent, boolean quiet, boolean eternal,
      boolean doNotNotifyCacheReplicators)
  {
    super.putInternal(generateKey(key), value, onlyIfAbsent, quiet, eternal, doNotNotifyCacheReplicators);
  }

  public void flushAll(BbSession session)
  {
    for(String key : getKeys())
    {
      if(key.startsWith(session.getBbSessionIdMd5()))
      {
        // Uses super.remove because the stored key already carries the prefix, and this class's
        // remove would add it a second time.
        super.remove(key);
      }
    }
  }

  private String generateKey(String key)
  {
    if(StringUtil.notEmpty(key))
    {
      // Needs a context bound to a request. For example, key "x" in a session whose MD5 is "ab12"
      // becomes "ab12:x"; a null or empty key is returned unprefixed.
      BbSession session = BbSessionManagerServiceExFactory.getInstance().getSession(
        ContextManagerFactory.getInstance().getContext().getRequest());
      return String.format("%s:%s", session.getBbSessionIdMd5(), key);
    }
    return key;
  }

  public String getCacheName0()
  {
    return _cacheName0;
  }
}
