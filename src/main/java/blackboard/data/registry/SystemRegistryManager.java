/*
 * Puts an interface in front of two static SystemRegistryUtil reads, with a nested factory that
 * hands out one shared implementation.
 */
package blackboard.data.registry;

/**
 * Reads system registry settings by key (see {@link SystemRegistryUtil}).
 */
public interface SystemRegistryManager
{
  boolean getBoolean( String key, boolean defaultValue );

  String getPersistentString( String key, String defaultValue );

  /** Hands out the system registry manager. */
  final class Factory
  {
    /**
     * Created once, when Factory is initialized. Each method passes its arguments straight to the
     * SystemRegistryUtil method of the same name.
     */
    private static final SystemRegistryManager INSTANCE = new SystemRegistryManager()
    {
      public boolean getBoolean( String key, boolean defaultValue )
      {
        return SystemRegistryUtil.getBoolean( key, defaultValue );
      }

      public String getPersistentString( String key, String defaultValue )
      {
        return SystemRegistryUtil.getPersistentString( key, defaultValue );
      }
    };

    private Factory()
    {
    }

    public static SystemRegistryManager getInstance()
    {
      return INSTANCE;
    }
  }
}
