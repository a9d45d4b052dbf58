/*
 * Writes and deletes user registry entries using the same UserRegistryEntryDbMap.MAP the loader
 * reads with. Short overloads fill in a null connection and a false throwIfNotFound, then forward
 * to the full form, which builds the query and passes the flag on to the base persister's
 * runQuery. Saving goes through doPersist. Deleting by id uses a DeleteProcedureQuery with an "id"
 * parameter, while deleting by key uses a SimpleDeleteQuery with where filters.
 */
package blackboard.persist.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.registry.UserRegistryEntryDbPersister;

import java.sql.Connection;

public class UserRegistryEntryDbPersisterImpl extends NewBaseDbPersister<UserRegistryEntry> implements UserRegistryEntryDbPersister
{
  public void persist(final UserRegistryEntry target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(final UserRegistryEntry target, final Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(UserRegistryEntryDbMap.MAP, target, con);
  }

  public void deleteById(final Id id) throws KeyNotFoundException, PersistenceException
  {
    // throwIfNotFound is false unless the caller passes it, so the plain overloads here and below
    // never ask runQuery to throw for a missing row.
    deleteById(id, null, false);
  }

  public void deleteById(final Id id, boolean throwIfNotFound) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null, throwIfNotFound);
  }


  public void deleteById(final Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, con, false);
  }
  public void deleteById(final Id id, Connection con, boolean throwIfNotFound) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(UserRegistryEntryDbMap.MAP);
    // The parameter name "id" matches the id mapping, which is bound to the pk1 column.
    query.addParameter("id", id);
    super.runQuery(query, con, throwIfNotFound);
  }
  public void deleteByKeyAndUserId(final String strKey, final Id userId) throws KeyNotFoundException, PersistenceException {
    deleteByKeyAndUserId(strKey, userId, null, false);
  }
  
  public void deleteByKeyAndUserId(final String strKey, final Id userId, boolean throwIfNotFound) throws KeyNotFoundException, PersistenceException {
    deleteByKeyAndUserId(strKey, userId, null, throwIfNotFound);
  }
  public void deleteByKeyAndUserId(final String strKey, final Id userId, Connection con) throws KeyNotFoundException, PersistenceException {
    deleteByKeyAndUserId(strKey, userId, con, false);
  }
  
  public void deleteByKeyAndUserId(final String strKey, final Id userId, Connection con, boolean throwIfNotFound) throws KeyNotFoundException, PersistenceException {
    SimpleDeleteQuery query = new SimpleDeleteQuery(UserRegistryEntryDbMap.MAP);
    
    // Used together, these two filters restrict the delete to one user's entry for this key.
    query.addWhere("Key", strKey);
    query.addWhere("UserId", userId);
    
    super.runQuery(query, con, throwIfNotFound);

  }

  public void deleteByKey(final String key, Connection con) throws KeyNotFoundException, PersistenceException {
    deleteByKey(key, con, false);
  }
  
  public void deleteByKey(final String key, Connection con, boolean throwIfNotFound) throws KeyNotFoundException, PersistenceException {
    
    SimpleDeleteQuery query = new SimpleDeleteQuery(UserRegistryEntryDbMap.MAP);
    // Only Key is filtered, so this removes the key's entries for every user, not just for one.
    query.addWhere("Key", key);
    
    super.runQuery(query, con, throwIfNotFound);
    
  }
  
  /**
   * This declares only PersistenceException even though it forwards to an overload that declares
   * KeyNotFoundException. It compiles only because KeyNotFoundException is a subtype of
   * PersistenceException.
   */
  public void deleteByKey(final String key) throws PersistenceException {
    
    deleteByKey(key, null, false);
  }
  
  public void deleteByKey(final String key, boolean throwIfNotFound) throws KeyNotFoundException, PersistenceException {
    
    deleteByKey(key, null, throwIfNotFound);
  }
  
}
