package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the one shared instance of each singleton extension, keyed by the extension's unique
 * identifier, until the extension is removed.
 */
public class ExtensionProxyFactory
{
  private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<String, Object>();

  /**
   * @return the shared instance of the extension, created by its delegate on first use
   */
  static Object getSingleton( Extension singleton, Extension delegate )
  {
    // Lock-free read first; the second read under the lock keeps two threads from both creating an
    // instance.
    Object instance = SINGLETONS.get( singleton.getUniqueIdentifier() );
    if ( instance == null )
    {
      synchronized ( SINGLETONS )
      {
        instance = SINGLETONS.get( singleton.getUniqueIdentifier() );
        if ( instance == null )
        {
          instance = delegate.newInstance();
          // Null is not stored, because ConcurrentHashMap rejects null values, so the next call
          // tries to create the instance again.
          if ( instance != null )
          {
            SINGLETONS.put( singleton.getUniqueIdentifier(), instance );
          }
        }
      }
    }
    return instance;
  }

  /**
   * Drops the shared instance, so the next use after a new registration creates a new one.
   */
  public static void invalidateSingleton( Extension ext )
  {
    SINGLETONS.remove( ext.getUniqueIdentifier() );
  }
}
