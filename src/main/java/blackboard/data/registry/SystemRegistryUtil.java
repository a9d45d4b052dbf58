package blackboard.data.registry;

import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;

/**
 * Reads and writes system registry settings by key, with a default for keys that are not stored.
 */
public class SystemRegistryUtil
{
  /** Keys of system information kept in the registry. */
  public enum SystemInfoRegistryKey
  {
    release_number, temp_release_number, bbcms_build_version, smtpserver_hostname, smtpserver_port,
    smtpserver_username, smtpserver_password, smtpserver_connection_type, smtpserver_auth_required, email_debug,
    bitbucket_address, from_dummy_address, from_dmarc_override
  }

  private SystemRegistryUtil()
  {
  }

  private static SystemRegistryEntry load( String key )
  {
    try
    {
      // A null from the loader means the key is not stored, and callers then return their default.
      return SystemRegistryEntryDbLoader.Default.getInstance().loadByKeyNoException( key );
    }
    catch ( PersistenceException e )
    {
      // A failing load becomes an unchecked exception that names the key.
      throw new PersistenceRuntimeException( "Could not load registry entry " + key, e );
    }
  }

  /** The value of the key, localized when it names a bundle string. */
  public static String getString( String key, String defaultValue )
  {
    SystemRegistryEntry entry = load( key );
    return entry == null ? defaultValue : entry.getValue();
  }

  /** The value of the key as stored. */
  public static String getPersistentString( String key, String defaultValue )
  {
    SystemRegistryEntry entry = load( key );
    return entry == null ? defaultValue : entry.getPersistentValue();
  }

  /** The value of the key, localized in the default (en_US) bundle. */
  public static String getRawString( String key, String defaultValue )
  {
    SystemRegistryEntry entry = load( key );
    return entry == null ? defaultValue : entry.getRawValue();
  }

  /** Whether the value of the key is "true" (or "Y"). */
  public static boolean getBoolean( String key, boolean defaultValue )
  {
    String value = getPersistentString( key, null );
    // Only a missing key gives the default. "TRUE", "y" and the like are true, while any other
    // stored value, such as "yes", is false.
    return value == null ? defaultValue : "true".equalsIgnoreCase( value ) || "Y".equalsIgnoreCase( value );
  }

  /** Stores the value under the key, adding the key when it is new. */
  public static void setString( String key, String value )
  {
    try
    {
      // Load failures here are already unchecked and pass through the catch below.
      SystemRegistryEntry entry = load( key );
      if ( entry == null )
      {
        entry = new SystemRegistryEntry( key, value );
      }
      else
      {
        entry.setValue( value );
      }
      SystemRegistryEntryDbPersister.Default.getInstance().persist( entry );
    }
    catch ( PersistenceException | blackboard.data.ValidationException e )
    {
      throw new PersistenceRuntimeException( "Could not store registry entry " + key, e );
    }
  }

  public static void setBoolean( String key, boolean value )
  {
    // Stores "true" or "false", which getBoolean reads back.
    setString( key, Boolean.toString( value ) );
  }
}
