package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.persist.AbstractObjectCache;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;

/**
 * Template class for a basic cached DAO. The cache must be passed to the super in the constructor along with the entity
 * class. This cache can be obtained via an initialization service. Typical concrete DAOs look something like this:
 * 
 * <pre>
 * public class FooDAO extends SimpleCachedDAO&lt;Foo&gt;
 * {
 * 
 *   public FooDAO()
 *   {
 *     super(Foo.class, ServiceFactory.getInstance().getFooCache());
 *   }
 * 
 *   public List&lt;Foo&gt; loadTheFoos()
 *   {
 *     return loadByWhere(Foo.DATA_TYPE, null);
 *   }
 * 
 * }
 * </pre>
 */
public abstract class SimpleCachedDAO<T extends Identifiable> extends SimpleDAO<T>
{

  protected final AbstractObjectCache<T> _cache;

  public SimpleCachedDAO(Class<T> cls, AbstractObjectCache<T> cache)
  {
    super(cls);
    _cache = cache;
  }

  @Override
  public T loadById(Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
    // Cache first. On a miss the entity is loaded from the database and cached, but only when the
    // load returned a non-null value.
    T t = _cache.getById(id);

    if (null == t) {
      t = super.loadById(id);

      if (null != t) {
        _cache.put(t);
      }

    }

    return t;
  }

  public T loadById(Id id, boolean bypassCache) throws PersistenceRuntimeException, KeyNotFoundException
  {

    if (bypassCache) {
      return super.loadById(id);
    }

    return loadById(id);
  }

  /**
   * The boolean comes first in this overload only to tell it apart from loadById(Id, boolean).
   * Here true flushes the entry, while in that overload it skips the cache.
   */
  public T loadById(boolean updateCacheById, Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
    // flushing first forces the entry to be reloaded into the cache
    if (updateCacheById) {
      _cache.flushById(id);
    }

    return loadById(id);
  }

  @Override
  public void persist(T t) throws PersistenceRuntimeException
  {
    try {
      super.persist(t);
    } finally {
      // The flush happens in finally, so the cached entry is dropped even when the write fails and
      // the database state is unknown. The next load then goes back to the database.
      _cache.flushById(t.getId());
    }
  }

  @Override
  public void update(T t) throws PersistenceRuntimeException
  {
    try {
      super.update(t);
    } finally {
      // Flushed even when the update fails, for the same reason as in persist.
      _cache.flushById(t.getId());
    }
  }

  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    try {
      super.deleteById(id);
    } finally {
      // The cache is flushed even when the delete throws, for the same reason as in persist.
      _cache.flushById(id);
    }
  }

}
