/*
 * Loads or stores one user's registry entry by key and user id through the user registry loader
 * and persister. A missing key reads as the caller's default. Persistence failures surface as
 * PersistenceRuntimeException.
 */
package blackboard.data.registry;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.registry.UserRegistryEntryDbLoader;
import blackboard.persist.registry.UserRegistryEntryDbPersister;

/**
 * Reads and writes the registry settings of one user by key, with a default for keys that are not stored.
 */
public class UserRegistryUtil
{
  private UserRegistryUtil()
  {
  }

  /**
   * A KeyNotFoundException means the user has no such key and becomes null, which callers treat as
   * absent; any other load failure becomes unchecked.
   */
  private static UserRegistryEntry load( Id userId, String key )
  {
    try
    {
      return UserRegistryEntryDbLoader.Default.getInstance().loadByKeyAndUserId( key, userId );
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( "Could not load user registry entry " + key, e );
    }
  }

  public static String getString( Id userId, String key, String defaultValue )
  {
    UserRegistryEntry entry = load( userId, key );
    return entry == null ? defaultValue : entry.getPersistentValue();
  }

  /** Stores the value under the user's key, adding the key when it is new. */
  public static void setString( Id userId, String key, String value )
  {
    UserRegistryEntry entry = load( userId, key );
    if ( entry == null )
    {
      // A new entry needs the user id set here, because the constructor leaves it unset; an
      // existing entry keeps its user and only its value changes.
      entry = new UserRegistryEntry( key, value );
      entry.setUserId( userId );
    }
    else
    {
      entry.setValue( value );
    }
    try
    {
      UserRegistryEntryDbPersister.Default.getInstance().persist( entry );
    }
    catch ( PersistenceException | ValidationException e )
    {
      throw new PersistenceRuntimeException( "Could not store user registry entry " + key, e );
    }
  }

  /**
   * Stores the text "true" or "false"; for example, setBoolean(id, key, true) persists "true".
   */
  public static void setBoolean( Id userId, String key, boolean value )
  {
    setString( userId, key, Boolean.toString( value ) );
  }
}
