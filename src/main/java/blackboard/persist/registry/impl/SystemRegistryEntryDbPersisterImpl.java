/*
 * Writes and deletes system registry rows and keeps the shared SystemRegistryCache in step with
 * each change. persist saves the entry and then refreshes that key in the cache. deleteById first
 * loads the entry to learn its key, while deleteByKey already has it; both flush that key after
 * the row is gone. If flushing a key throws, the whole registry cache is flushed instead, so later
 * lookups fall back to the database rather than reading an old value.
 */
package blackboard.persist.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;

public class SystemRegistryEntryDbPersisterImpl extends NewBaseDbPersister<SystemRegistryEntry>
    implements SystemRegistryEntryDbPersister
{

  /**
   * @see blackboard.persist.registry.SystemRegistryEntryDbPersister#persist(blackboard.data.registry.SystemRegistryEntry)
   */
  @Override
  public void persist(SystemRegistryEntry target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  /**
   * @see blackboard.persist.registry.SystemRegistryEntryDbPersister#persist(blackboard.data.registry.SystemRegistryEntry,
   *      java.sql.Connection)
   */
  @Override
  public void persist(SystemRegistryEntry target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(SystemRegistryEntryDbMap.MAP, target, con);
    // The cache is updated only after doPersist returns; a failed save throws first and leaves the
    // cache unchanged.
    updateCache(target);
  }

  /**
   * @see blackboard.persist.registry.SystemRegistryEntryDbPersister#deleteById(blackboard.persist.Id)
   */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /**
   * @see blackboard.persist.registry.SystemRegistryEntryDbPersister#deleteById(blackboard.persist.Id,
   *      java.sql.Connection)
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SystemRegistryEntryDbLoader loader = SystemRegistryEntryDbLoader.Default.getInstance();
    // The id alone cannot name the cache entry, so the row is read before the delete to capture
    // its key.
    SystemRegistryEntry entry = loader.loadById(id);
    
    SimpleDeleteQuery query = new SimpleDeleteQuery(SystemRegistryEntryDbMap.MAP);
    query.addWhere("id", id);
    super.runQuery(query, con);
    
    // The key captured before the delete is used here, because the row can no longer be read.
    flushCache(entry.getKey());
  }

  /**
   * @see blackboard.persist.registry.SystemRegistryEntryDbPersister#deleteByKey(java.lang.String)
   */
  @Override
  public void deleteByKey(String strKey) throws KeyNotFoundException, PersistenceException
  {
    deleteByKey(strKey, null);
  }

  /**
   * @see blackboard.persist.registry.SystemRegistryEntryDbPersister#deleteByKey(java.lang.String, java.sql.Connection)
   */
  @Override
  public void deleteByKey(String strKey, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(SystemRegistryEntryDbMap.MAP);
    query.addWhere("Key", strKey);
    super.runQuery(query, con);
    
    // The key given by the caller is flushed directly after the delete, with no extra load.
    flushCache(strKey);
  }

  /**
   * This method updates the system registry cache after the system registry has been updated.
   * 
   * @param entry The system registry entry that was created or modified.
   */
  private void updateCache(SystemRegistryEntry entry)
  {
    SystemRegistryCache cache = SystemRegistryCache.getInstance();
    
    try
    {
      // flushEntryByKey removes the key only if an entry is cached for it. This also clears a
      // missing-value marker that the loader may have cached for a key that did not exist yet.
      cache.flushEntryByKey(entry.getKey());
    }
    catch(Exception e)
    {
      String msg = "Error flushing system registry entry cache. Flushing the entire registry instead.";
      LogServiceFactory.getInstance().logError("Error flushing system registry entry cache. Flushing the entire registry instead.", e);
      cache.flushAllRegistries();
    }
    
    // The saved entry is cached even after a full flush, so the next loadByKey for this key finds
    // the new value without querying the database.
    cache.putEntryInCache(entry);
  }
  
  /**
   * This method removes the specified entry from the cache.
   * 
   */
  private void flushCache(String key)
  {
    SystemRegistryCache cache = SystemRegistryCache.getInstance();
    
    try
    {
      cache.flushEntryByKey(key);
    }
    catch(Exception e)
    {
      String msg = "Error flushing system registry entry cache. Flushing the entire registry instead.";
      LogServiceFactory.getInstance().logError("Error flushing system registry entry cache. Flushing the entire registry instead.", e);
      cache.flushAllRegistries();
    }
  }
}
