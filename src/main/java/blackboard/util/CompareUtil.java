package blackboard.util;

/**
 * Null-safe comparisons.
 */
public class CompareUtil
{
  /**
   * @return whether both are null or equal
   */
  public static boolean isEqual( Object a, Object b )
  {
    // A null a matches only a null b; otherwise a.equals(b) decides.
    return ( a == null ) ? b == null : a.equals( b );
  }
}
