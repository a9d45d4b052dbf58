/*
 * Static helpers that read, save and delete user registry entries. Saves and key-based deletes go
 * through the registered persister, and lookups by user and key go through the registered loader.
 * The other operations run select or delete-procedure queries built on the entry's database map.
 * Each operation has a form that takes a Connection and a form without one that passes null.
 */
package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.impl.UserRegistryEntryDbMap;
import blackboard.persist.registry.impl.UserRegistryEntryDbPersisterImpl;

import java.sql.Connection;
import java.util.List;

/**
 * The UserRegistryEntryManager defines a number of utility methods that
 * make retrieving UserRegistryEntry objects easier. 
 * 
 */
public class UserRegistryEntryManager
{
  public static void save(UserRegistryEntry ure, Connection con) throws PersistenceException, ValidationException {
    UserRegistryEntryDbPersisterImpl.Default.getInstance().persist(ure, con);
  }
  
  public static void save(UserRegistryEntry ure) throws PersistenceException, ValidationException {
    save(ure, null);
  }
  
  public static void deleteById(Id id) throws PersistenceException {
    deleteById(id, null);
  }
  
  public static void deleteById(Id id, Connection con) throws PersistenceException {
    // Deletes by the entry's own id through the map's delete procedure, without calling the
    // persister.
    DeleteProcedureQuery query = new DeleteProcedureQuery(UserRegistryEntryDbMap.MAP);
    query.addParameter("id", id);
    query.run(con);  
  }

  public static void deleteByUserIdAndKey(Id id, String registryKey) throws PersistenceException {
    // The persister takes the key first and the user id second; cascade is false, so child
    // permissions are left in place.
    UserRegistryEntryDbPersister.Default.getInstance().deleteByKeyAndUserId(registryKey, id, false);
  }
  
  public static UserRegistryEntry loadById(Id id, Connection con) throws PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
    query.addWhere("id", id);
    query.run(con);
    return (UserRegistryEntry) query.getResult();
  }
  
  public static UserRegistryEntry loadById(Id id) throws PersistenceException {
    return loadById(id, null);
  }

  public static UserRegistryEntry loadByUserIdAndKey(Id userId, String key, Connection con) throws PersistenceException {      
    try {
      return UserRegistryEntryDbLoader.Default.getInstance().loadByKeyAndUserId(key, userId, con);
    }
    catch(KeyNotFoundException knfe) {
      return null;
    }
  }

  public static UserRegistryEntry loadByUserIdAndKey(Id userId, String key)  throws PersistenceException {
    return loadByUserIdAndKey(userId, key, (Connection) null);
  }  
  
  public static List<UserRegistryEntry> loadByUserId(Id id, Connection con) throws PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
    // Filters on the map's UserId field, so the list holds the entries stored for that user.
    query.addWhere("UserId", id);
    query.run(con);
    return query.getResults();
  }
  
  public static List<UserRegistryEntry> loadByUserId(Id id) throws PersistenceException {
    return loadByUserId(id, null);
  }
}
