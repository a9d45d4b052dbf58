package blackboard.platform.extension;

/**
 * Builds and splits unique identifiers: <code>namespace.moduleId</code>, e.g.
 * <code>blackboard.platform.systemLifecycleEventHandler</code> is the identifier
 * <code>systemLifecycleEventHandler</code> of the module <code>blackboard.platform</code>.
 */
public class ExtensionUtil
{
  private static final char SEPARATOR = '.';

  public static String getUniqueIdentifier( String namespace, String moduleId )
  {
    // A null or empty namespace gives the bare moduleId, e.g. ("", "x") gives "x".
    return ( namespace == null || namespace.isEmpty() ) ? moduleId : namespace + SEPARATOR + moduleId;
  }

  /**
   * @return the part before the last separator, or "" when there is none
   */
  public static String getNamespace( String uniqueId )
  {
    // Split at the last separator, so dots stay with the namespace: "a.b.c" gives "a.b".
    int i = uniqueId.lastIndexOf( SEPARATOR );
    return ( i < 0 ) ? "" : uniqueId.substring( 0, i );
  }

  /**
   * @return the part after the last separator
   */
  public static String getModuleIdentifier( String uniqueId )
  {
    // With no separator lastIndexOf is -1, so the whole id is returned, e.g. "x" gives "x".
    return uniqueId.substring( uniqueId.lastIndexOf( SEPARATOR ) + 1 );
  }
}
