package blackboard.persist;

import blackboard.data.Identifiable;
import blackboard.db.BbDatabase;
import blackboard.persist.cache.CacheEhService;
import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Common base class for communication with Blackboard's Cache Framework. Maintains the cache set
 * name and provides access to the default Cache object. Requires sub-classes to use
 * AbstractObjectCache to define the cache set name (typically a constant), which must be unique
 * across every cache set. It is also important to use the cache name accessor to get the cache set
 * name to avoid data collision. This ensures that each internal class maintains a separate cache
 * set.
 *
 */
public abstract class AbstractObjectCache<T extends Identifiable> {
    /**
     * Prefix separating per-object id keys from list keys stored in the same cache set.
     */
    protected static final String ID_KEY_PREFIX = "id:";

    /**
     * Returns true if the current conditions are suitable for caching objects from the provided
     * database.  The object IS NOT suitable for caching if the provided connection is associated
     * with a transaction.  That transaction may update the data and/or coordinate updates for
     * multiple objects so the object may exist in an inconsistent state at any given time.
     *
     * @param database the database the object came from
     * @param con the database connection being used
     * @return true if the object can be cached
     */
    public boolean isCacheable(BbDatabase database, Connection con) {
        try {
            // Objects read inside a transaction may reflect uncommitted changes, so they are
            // reported as not cacheable.
            return !database.getConnectionManager().isInTransaction(con);
        }
        catch (Exception ignored) {
            // if we can't say for sure we're not in a transaction then assume we are
            return false;
        }
    }

    /**
     * Gets a single object from the cache by Id.
     *
     * @param id the id to search by
     * @return the cached object or null if no such object exists
     */
    public T getById(Id id) {
        return getByIdInternal(id);
    }

    /**
     * Gets a single object from the cache by Id.
     *
     * @param id the id to search by
     * @return the cached object or null if not such object exists
     */
    private T getByIdInternal(Id id) {
        if ((id != null) && id.isSet()) {
            return get(ID_KEY_PREFIX + id.getExternalString());
        }
        else {
            return null;
        }
    }

    /**
     * Removes an object from the cache by Id.
     *
     * @param id the id of the object to remove
     */
    public void flushById(Id id) {
        if ((id != null) && id.isSet()) {
            // The cached object is looked up first so that every key from getKeys is flushed, not
            // only the id key; if nothing is cached, flush gets null and removes nothing.
            flush(getByIdInternal(id));
        }
    }

    /**
     * Puts an object into the cache using the default cache definition (by id).
     *
     * @param t the object to add to the cache
     */
    public void put(T t) {
        // The single-argument form never notifies cache replicators.
        put(t, true);
    }

    public void put(T t, boolean doNotNotifyCacheReplicators) {
        CacheEh cache = getCache();
        // One entry is stored per key, so an object without a set id gets no entry at all.
        for (String s : getKeys(t)) {
            cache.put(getCacheName(), s, t, doNotNotifyCacheReplicators);
        }
    }

    /**
     * Removes an object from the cache by it's key.
     *
     * @param t the object to flush from the cache
     */
    public void flush(T t) {
        CacheEh cache = getCache();
        for (String s : getKeys(t)) {
            cache.flush(getCacheName(), s);
        }
    }

    /**
     * Removes all objects from this cache set.
     */
    public void flushAll() {
        getCache().flushAll(getCacheName());
    }

    /**
     * Gets the cache monitor for this cache set.
     *
     * @return the cache monitor for the cache set
     */
    public CacheMonitor getCacheMonitor() {
        return CacheMonitorServiceFactory.getInstance().getMonitor(getCacheName());
    }

    protected CacheEh getCache() {
        // The cache set is created lazily on first access, using getCacheProperties, so subclasses
        // can customize it before any use.
        CacheEh cache = CacheEhService.Factory.getInstance().getCache();
        try {
            // create the cache set if it doesn't exist yet
            String cacheName = getCacheName();
            if (!cache.exists(cacheName)) {
                CacheProperties cp = getCacheProperties(cacheName);
                cache.addCache(cacheName, cp);
            }
            return cache;
        }
        catch (RuntimeException e) {
            // let runtime exceptions bubble up
            throw e;
        }
        catch (Exception e) {
            // wrap checked exceptions
            throw new RuntimeException(e);
        }
    }

    /**
     * Defines properties of the specified cache. Override this method if you have special caching needs.
     *
     * @param cacheName the cache name
     * @return cache properties
     */
    protected CacheProperties getCacheProperties(String cacheName) {
        return new CacheProperties(cacheName);
    }

    private T get(String key) {
        return (T) getCache().get(getCacheName(), key);
    }

    protected T getByKey(String key, String prefix) {
        if (StringUtil.notEmpty(key)) {
            return get(prefix + key);
        }
        return null;
    }

    protected void flushByKey(String key, String prefix) {
        if (StringUtil.notEmpty(key)) {
            T t = get(prefix + key);
            flush(t);
        }
    }

    protected List<T> getList(String key) {
        List<T> tList = (List<T>) getCache().get(getCacheName(), key);
        if (null == tList) {
            return null;
        }
        // Callers get a read-only view, so changes cannot alter the list held in the cache through
        // this reference.
        return Collections.unmodifiableList(tList);
    }

    protected void putList(String key, List<T> tList) {
        putList(key, tList, true);
    }

    protected void putList(String key, List<T> tList, boolean doNotNotifyCacheReplicators) {
        if (tList != null) {
            // Each element is also cached under its own id, so later getById calls can hit without
            // loading the list.
            for (T t : tList) {
                put(t, doNotNotifyCacheReplicators);
            }
            // A null list is never stored, keeping "not cached" and "cached" distinct for getList
            // callers.
            getCache().put(getCacheName(), key, tList, doNotNotifyCacheReplicators);
        }
    }

    protected void flushList(String key) {
        // Only the list entry is removed; the elements cached individually by putList stay in the
        // cache.
        getCache().flush(getCacheName(), key);
    }

    /**
     * Defines the ruleset for turning an object t into a collection of index keys that can be used
     * to access the object at a later time.
     *
     * @param t the object to generate keys for
     * @return a List of keys that can be used to access the object later
     */
    protected List<String> getKeys(T t) {
        List<String> keys = new ArrayList<String>();
        if (t != null) {
            Id tId = t.getId();
            if ((tId != null) && tId.isSet()) {
                keys.add(ID_KEY_PREFIX + tId.getExternalString());
            }
        }
        return keys;
    }

    /**
     * Gets the cache set name for this object. This must be unique across all groups. It is also
     * important to use this method to get the cache set name to avoid data collision. Remember that
     * each cache set provides a closed set of behaviors to a specific set of related objects. If
     * data from two sets collides then this set could be queried for an inappropriate object and no
     * object would be found.
     *
     * @return the cache set name
     */
    protected abstract String getCacheName();
}
