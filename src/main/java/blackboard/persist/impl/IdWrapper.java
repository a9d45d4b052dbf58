package blackboard.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.PkId;

/**
 * Helper for rendering the key of a PkId as a string.
 */
public class IdWrapper
{

  public static String getPk1AsString(Id id)
  {
    // The id must be a PkId, or the cast throws ClassCastException. All three methods return the
    // same decimal key, for example key 42 becomes "42".
    PkId pkId = (PkId)id;
    return Long.toString(pkId.getKey());
  }

  public static String getPk1AsRequestString(Id id)
  {
    PkId pkId = (PkId)id;
    return Long.toString(pkId.getKey());
  }

  public static String getPk1AsSqlString(Id id)
  {
    PkId pkId = (PkId)id;
    return Long.toString(pkId.getKey());
  }

}
