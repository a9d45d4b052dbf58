/*
 * Wraps the user registry loader and persister. One method reads a user's value under a key as a
 * list, and the other stores a new entry built from user id, key and value.
 */
package blackboard.platform.security.authentication;

import blackboard.data.ValidationException;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.UserRegistryEntryDbLoader;
import blackboard.persist.registry.UserRegistryEntryDbPersister;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes single per-user registry values (table user_registry).
 */
public class UserRegistryDbUtil
{
  /**
   * @return the user's entries under the key; empty if there is none
   */
  public static List<UserRegistryEntry> selectUserRegistryEntries(Id userId, String key) throws PersistenceException
  {
    List<UserRegistryEntry> entries = new ArrayList<UserRegistryEntry>();
    try
    {
      // The loader returns a single entry, so the list holds at most one. A KeyNotFoundException
      // leaves it empty, while other persistence errors still reach the caller.
      entries.add(UserRegistryEntryDbLoader.Default.getInstance().loadByKeyAndUserId(key, userId));
    }
    catch (KeyNotFoundException e)
    {
      // no entry
    }
    return entries;
  }

  public static void insertUserRegistryEntry(Id userId, String key, String value)
    throws PersistenceException, ValidationException
  {
    UserRegistryEntry entry = new UserRegistryEntry();
    entry.setUserId(userId);
    entry.setKey(key);
    entry.setValue(value);
    UserRegistryEntryDbPersister.Default.getInstance().persist(entry);
  }
}
