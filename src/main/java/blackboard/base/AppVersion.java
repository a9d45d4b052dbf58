package blackboard.base;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public class AppVersion 
{
  public static final String BB5_APP_NAME = "bb5";
  
  @Deprecated
  public static final String ORACLE_DB_TYPE = "oracle";
  
  @Deprecated
  public static final String SQLSERVER_DB_TYPE = "sqlserver";
  
  @Deprecated
  public static final String MYSQL_DB_TYPE = "mysql";
  
  /**
   * Constructor for creating an instance of AppVersion
   * @param appName Unique name thats identifies application
   * @param type Type of storage, eg: Oracle, MSSQL, etc.
   * @param versionNum Version number of application.
   */
  public AppVersion(String appName, String type, String versionNum)
  {
    _appName = appName;
    _type = type;
    _versionNum = versionNum;
  }
  
  /**
   * Get unique name of application  
   * @return Name of application as a String
   */
  public String getAppName()
  {
    return _appName;
  }
  
  /**
   * Get type of persistent storage, eg: Oracle, MSSQL, etc.
   * @return type of storage as a String
   */
  public String getType()
  {
    return _type;
  }
  
  /**
   * Get version of application.
   * @return version number as a String
   */
  public String getVersionNum()
  {
    return _versionNum;
  }

  @Override
  public String toString()
  {
    // Null parts print as "null", for example "bb5:null:null" when type and version were not
    // given.
    return getAppName() + ":" + getType() + ":" + getVersionNum();
  }
 
  private final String _appName;
  private final String _type;
  private final String _versionNum;
}
