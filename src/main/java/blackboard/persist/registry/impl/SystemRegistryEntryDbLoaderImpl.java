package blackboard.persist.registry.impl;

import blackboard.data.registry.Registry;
import blackboard.data.registry.RegistryEntry;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;

/**
 * Loader for system registry entries, with a cache in front of key lookups that also remembers
 * keys found missing.
 */
public class SystemRegistryEntryDbLoaderImpl extends NewBaseDbLoader<SystemRegistryEntry> implements
    SystemRegistryEntryDbLoader
{
  /**
   * Marker value stored for keys missing from the table; it is never returned to callers.
   */
  private static final String MISSING_VALUE = "SystemRegistryEntryDbLoaderImpl-value-missing";
  
  /**
   * @see blackboard.persist.registry.SystemRegistryEntryDbLoader#loadById(blackboard.persist.Id)
   */
  @Override
  public final SystemRegistryEntry loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  /**
   * @see blackboard.persist.registry.SystemRegistryEntryDbLoader#loadById(blackboard.persist.Id,
   *      java.sql.Connection)
   */
  @Override
  public final SystemRegistryEntry loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRegistryEntryDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  /**
   * Load an entry from the system registry from the database directly. This method is not cached, so it should be
   * backstopped by a call to cache if the value is needed regularly.
   *
   * @param strKey
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public final SystemRegistryEntry loadByKeyFromDb(String strKey) throws KeyNotFoundException, PersistenceException
  {
    return loadByKeyFromDb(strKey, null);
  }

  /**
   * Load an entry from the system registry from the database directly. This method is not cached, so it should be
   * backstopped by a call to cache if the value is needed regularly.
   *
   * @param strKey
   * @param con
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public final SystemRegistryEntry loadByKeyFromDb(String strKey, Connection con) throws KeyNotFoundException,
                                                                                    PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRegistryEntryDbMap.MAP);
    query.addWhere("Key", strKey);
    return super.loadObject(query, con);
  }

  /**
   * Load an entry from the system registry by key. This method first attempts to load the entry from cache, then from
   * the database directly if it is not in the cache. The return value of this method may be cached or it may be newly
   * retrieved from the database. In any case, a new copy of the data is needed rather than changing the old value, use
   * the method <code>loadByKeyFromDb</code>.
   *
   * @param strKey
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public final SystemRegistryEntry loadByKey(String strKey) throws KeyNotFoundException, PersistenceException
  {
    return loadByKey(strKey, null);
  }

  /**
   * Loads an entry from the system registry by key using the specified database connection. This method first attempts
   * to load the entry from cache, then from the database directly if it is not in the cache. The return value of this
   * method may be cached or it may be newly retrieved from the database. In any case, a new copy of the data is needed
   * rather than a possibly cached value, use the method <code>loadByKeyFromDb</code>.
   *
   * @param strKey
   * @param con
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public final SystemRegistryEntry loadByKey(String strKey, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByKey(strKey, con, true);
  }

  @Override
  public SystemRegistryEntry loadByKeyNoException(String strKey) throws PersistenceException
  {
    return loadByKey(strKey, null, false);
  }

  /**
   * Cache read errors are logged and fall through to the database; database errors other than a
   * missing key are logged and give null or KeyNotFoundException.
   */
  private final SystemRegistryEntry loadByKey(String strKey, Connection con, boolean throwKeyNotFound)
      throws KeyNotFoundException, PersistenceException
  {
    SystemRegistryCache cache = SystemRegistryCache.getInstance();
    SystemRegistryEntry entry = null;
    try
    {
      entry = cache.getEntryByKey(strKey);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Error loading system registry from cache: " + strKey, e);
    }
    
    if (entry == null)
    {
      try
      {
        entry = loadByKeyFromDb(strKey, con);
        // Every successful database read refreshes the cache.
        cache.putEntryInCache(entry);
      }
      catch(KeyNotFoundException e)
      {
        // The key does not exist in the table, so save this so we don't hit the DB again
        cache.putEntryInCache(new SystemRegistryEntry(strKey, MISSING_VALUE));
      }
      catch(PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Error loading system registry: " + strKey, e);
      }
    }
        
    // The missing-key marker from the cache, or from a lookup just cached, becomes null here.
    if (entry != null && MISSING_VALUE.equals(entry.getPersistentValue()))
    {
      entry = null;
    }
    
    // loadByKeyNoException passes false, so it returns null for absent keys instead of throwing.
    if (entry == null && throwKeyNotFound)
    {
      throw new KeyNotFoundException("System registry entry not found for key: " + strKey);
    }
    
    return entry;
  }

  /**
   * @see blackboard.persist.registry.SystemRegistryEntryDbLoader#loadRegistry()
   */
  @Override
  public final Registry loadRegistry() throws KeyNotFoundException, PersistenceException
  {
    return loadRegistry(null);
  }

  /**
   * @see blackboard.persist.registry.SystemRegistryEntryDbLoader#loadRegistry(java.sql.Connection)
   */
  @Override
  public final Registry loadRegistry(Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRegistryEntryDbMap.MAP);
    // Loads the whole system_registry table and reconciles the cache with it.
    List<SystemRegistryEntry> entries = super.loadList(query, con);
    Registry registry = new Registry(entries);
    
    Collection<RegistryEntry> registryEntries = registry.entries();
    SystemRegistryCache cache = SystemRegistryCache.getInstance();

    try
    {
      // Get a list of the all the other cached ones so we can determine
      // which ones to remove from the cache. We will remove the others
      // from the cache in the following step
      List<String> existingCacheKeys = cache.getKeys();
      
      // Check the cache so we know which entries to update
      for (RegistryEntry entry : registryEntries)
      {
        // Cache entries are replaced only when their raw value differs, so unchanged entries keep
        // their cached instance.
        RegistryEntry cachedEntry = cache.getEntryByKey(entry.getKey());
        
        // This returns the value just by loading it from the DB. If the value has changed,
        // we need to update the cache value.
        if (cachedEntry == null || !cachedEntry.getRawValue().equals(entry.getRawValue()))
        {
          cache.putEntryInCache((SystemRegistryEntry)entry);
        }
        
        // Keys left in the list after the loop are cached but have no row in the loaded table.
        existingCacheKeys.remove(entry.getKey());
      }
  
      // Now remove the entries in the cache that were not touched, keeping the missing-value markers
      for (String existingCacheKey : existingCacheKeys)
      {
        RegistryEntry existingCacheEntry = cache.getEntryByKey(existingCacheKey);
        // Entries holding the missing-key marker are kept so lookups of absent keys still skip the
        // database; others are flushed.
        if(existingCacheEntry != null && (existingCacheEntry == null || existingCacheEntry.getRawValue().equals(MISSING_VALUE)))
          continue;
        cache.flushEntryByKey(existingCacheKey);
      }
    }
    catch(Exception e)
    {
      // A cache failure leaves the cache partially reconciled but still returns the loaded
      // registry.
      LogServiceFactory.getInstance().logError("Error updating system registry cache", e);
    }
    
    return registry;
  }
}
