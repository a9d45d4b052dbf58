/*
 * Maps the server type stored in the system registry under BBRL.server_type to an enum constant,
 * treating unrecognised stored text as Production.
 */
package blackboard.platform;

import blackboard.data.registry.SystemRegistryUtil;

public enum ServerType
{
  Development("DEV"),
  Production("PROD"),
  Staging("STAGE"),
  Test("TEST");

  protected static final String SERVER_TYPE_KEY = "BBRL.server_type";

  private final String _dbValue;

  private ServerType(String dbValue) {
    _dbValue = dbValue;
  }

  protected String getDbValue() { return _dbValue; }

  /**
   * Matching is exact and case-sensitive; a null or unknown value yields Production.
   */
  private static ServerType fromDbValue(String dbValue)
  {
    for (ServerType serverType : ServerType.values())
    {
      if (serverType.getDbValue().equals(dbValue)) { return serverType; }
    }
    return Production;
  }

  public static ServerType getServerType()
  {
    String dbType = SystemRegistryUtil.getPersistentString(SERVER_TYPE_KEY, Production.getDbValue());
    return fromDbValue(dbType);
  }
}
