package blackboard.util;

import java.util.UUID;

public class UuidFactory
{

  /**
   * @return a unique Id
   */
  public static String createUuid()
  {
    String  uuid = null;
    // Strips the hyphens to leave 32 hex characters.
    uuid = createFormattedUuid().replace("-", "");
    return uuid;
  }

  /**
   * @return a UUID with hyphens
   */
  public static String createFormattedUuid()
  {
    String  uuid = null;
    UUID uuidObj = UUID.randomUUID();
    uuid = uuidObj.toString();
    return uuid;
  }

  /**
   * @param uuid should not contain a hyphens
   * @return true if uuid looks like a legitimate UUID
   */
  public static boolean isPotentiallyValidUuid(String uuid)
  {
    // assume uuid cannot contain a hyphen anywhere
    return null != uuid && 32 == uuid.length() && uuid.matches("^[(a-fA-F0-9)]*$");
  }
}
