/*
 * Reads user registry entries through select queries built on the shared
 * UserRegistryEntryDbMap.MAP. Each lookup comes in a pair: the short form passes a null connection
 * to its twin, and the twin builds a SimpleSelectQuery, adds filters named after mapping
 * properties, and hands it to the base loader. The base loader's loadObject is used for a single
 * entry and loadList for several, and the per-user registry methods wrap that list in a Registry.
 * No state is kept between calls, because a new query object is created on every call.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.Registry;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.UserRegistryEntryDbLoader;

import java.sql.Connection;
import java.util.List;

public class UserRegistryEntryDbLoaderImpl extends NewBaseDbLoader<UserRegistryEntry> implements UserRegistryEntryDbLoader
{
  public final UserRegistryEntry loadById(final Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public final UserRegistryEntry loadById(final Id id, final Connection con) throws KeyNotFoundException,
    PersistenceException
  {
    // Filter names given to addWhere are the property names from UserRegistryEntryDbMap, such as
    // "id" or "Key", not column names. For example, "Key" resolves to the registry_key column, so
    // each name must match a mapping name exactly, including case.
    SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  public final List<UserRegistryEntry> loadByKey(final String strKey) throws KeyNotFoundException,
  PersistenceException {
    return loadByKey(strKey, null);
  }

  public final List<UserRegistryEntry> loadByKey(final String strKey, final Connection con) throws KeyNotFoundException,
  PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
    // Only Key is filtered, so the query spans the entries of every user that has this key, which
    // is why a List is returned rather than one entry.
    query.addWhere("Key", strKey);
    List<UserRegistryEntry> lst = super.loadList(query, con);
    return lst;
  }

  public final UserRegistryEntry loadByKeyAndUserId(final String strKey, final Id userId) throws KeyNotFoundException,
    PersistenceException
  {
    return loadByKeyAndUserId(strKey, userId, null);
  }

  public final UserRegistryEntry loadByKeyAndUserId(final String strKey, final Id userId, final Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
    query.addWhere("Key", strKey);
    // Adding UserId to Key narrows the query to one user's entry, which is why loadObject is used
    // here instead of loadList.
    query.addWhere("UserId", userId);
    return super.loadObject(query, con);
  }

  public final Registry loadRegistryByUserId(final Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadRegistryByUserId(userId, null);
  }

  public final Registry loadRegistryByUserId(final Id userId, final Connection con) throws KeyNotFoundException,
    PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
    query.addWhere("UserId", userId);
    // All of this user's entries, whatever their key, are loaded and wrapped together in one
    // Registry.
    return new Registry(super.loadList(query, con));
  }

  @Override
  public final Registry loadRegistryByUserIdAndKeyPattern(Id userId, String keyPattern) throws KeyNotFoundException,
                                                                                                   PersistenceException
  {
    return loadRegistryByUserIdAndKeyPattern(userId, keyPattern, null);
  }

  @Override
  public final Registry loadRegistryByUserIdAndKeyPattern(Id userId, String keyPattern, Connection con) throws KeyNotFoundException,
                                                                                                                                                    PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
    query.addWhere("UserId", userId);
    // Unlike the other filters in this class, Key goes through addLikeWhere here, so keyPattern is
    // applied as a pattern rather than by equality, while UserId stays an exact match.
    query.addLikeWhere("Key", keyPattern);
    return new Registry(super.loadList(query, con));
  }

  @Override
  public final List<UserRegistryEntry> loadByKeyAndValue(String strKey, final String value) throws KeyNotFoundException,
                                                                                                    PersistenceException
  {

    return loadByKeyAndValue(strKey, value, null);
  }


  @Override
  public final List<UserRegistryEntry> loadByKeyAndValue(String strKey, final String value, Connection con)
                                                                                                             throws KeyNotFoundException,
                                                                                                             PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserRegistryEntryDbMap.MAP);
    query.addWhere("Key", strKey);
    // This matches on both Key and Value across all users. Value maps to registry_value, so
    // registry_long_value plays no part in this filter.
    query.addWhere("Value", value);
    List<UserRegistryEntry> lst = super.loadList(query, con);
    return lst;
  }
}
