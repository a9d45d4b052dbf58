package blackboard.db;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * DB Platform Utilities.
 */
public final class DbPlatformUtil
{
  private static final String SQLSERVER_TYPE = "sqlserver";
  private static final String ORACLE_TYPE = "oracle";
  /**
   * These caches are static and filled on first lookup, so one server's values are reused for
   * every later connection, whatever server it points at.
   */
  private static String _mssqlVersion;
  private static String _mssqlEdition;
  private static String _oracleVersion;
  private static final int SQL_SERVER_MAJOR_VERSION_2005 = 9;
  private static final int SQL_SERVER_MAJOR_VERSION_2008 = 10;
  private static final int SQL_SERVER_MAJOR_VERSION_2012 = 11;
  private static final int SQL_SERVER_MAJOR_VERSION_2014 = 12;


  /**
   * Compare versions
   * 
   * @param version1
   *          First version
   * @param version2
   *          Second version
   */
  public static int compareVersions(String version1, String version2)
  {
    // Strict mode: a segment with a non-digit compares as -1, below any numeric segment.
    return DbPlatformUtil.compareVersions(version1, version2, false);
  }

  /**
   * Compare a version
   * 
   * @param version1
   *          First version
   * @param version2
   *          Second version
   * @param lenient
   *          Lenient
   */
  public static int compareVersions(String version1,
                                    String version2,
                                    boolean lenient)
  {
    // Handle null versions
    if (null == version1 && null == version2)
      return 0;
    else if (null == version1)
      return -1;
    else if (null == version2)
      return 1;

    // Tokenize
    StringTokenizer st1 = new StringTokenizer(version1, ".");
    // Missing segments in the second version count as 0, so "1.2" equals "1.2.0".
    StringTokenizer st2 = new StringTokenizer(version2, ".");

    // Compare the versions
    while (st1.hasMoreTokens())
    {
      // Get the number version
      int num1 = getNum(st1.nextToken(), lenient);

      // Get the num version
      int num2 = 0;
      // With more segments in the second version, the loop below never reads them; the reversed
      // call at the end covers that case.
      if (st2.hasMoreTokens())
        num2 = getNum(st2.nextToken(), lenient);

      // If the first version is greater than the second version,
      // then
      // return
      if (num1 > num2)
        return 1;

      // If the first version is less than the second version, then
      // return
      if (num1 < num2)
        return -1;
    }

    // If there are more tokens to inspect in version 2, then reverse
    // the arguments
    if (st2.hasMoreTokens())
      return -1 * compareVersions(version2, version1, lenient);

    // If we get here, the versions are equal
    return 0;
  }

  /**
   * If the str is a num, return the num
   * 
   * @param strNum
   *          String num
   * @param lenient
   *          Lenient
   * @return If the str is a num, return the num
   */
  private static int getNum(String strNum, boolean lenient)
  {
    // -1 means the version is not a number; when lenient,
    // the digits read so far are returned instead
    int num = 0;
    // Builds the number one digit at a time, e.g. "12b" gives 12 when lenient and -1 when strict;
    // an empty segment gives 0.
    for (int i = 0; i < strNum.length(); i++)
    {
      try
      {
        num = 10 * num + Integer.parseInt(Character.toString(strNum.charAt(i)));
      }
      catch (NumberFormatException e)
      {
        if (lenient)
        {
          return num;
        }
        else
        {
          return -1;
        }
      }
    }
    return num;
  }

  /**
   * Is resource governance (aka Low Priority Group for SQL Server and Resource
   * Manager for Oracle) supported on the database server?
   * 
   * @return true if the resource governance is supported
   */
  public static boolean isResourceGovernanceSupported(Connection con,
                                                      String dbType)
  {
    if (SQLSERVER_TYPE.equals(dbType))
    {
      // Any of these checks may throw a RuntimeException if the version or edition cannot be read.
      return (!isSQLServer2005(con) && !isSQLServerStandardEdition(con) && !isSQLServerWebEdition(con));
    }
    else if (ORACLE_TYPE.equals(dbType))
    {
      // Requires the Oracle banner to contain "Enterprise" and a major version other than 10.
      return (!isOracle10G(con) && isOracleEnterpriseEdition(con));
    }

    return false;
  }

  public static boolean hasResourceGovernor(Connection con, String dbType)
  {
    boolean exists = false;

    // No query runs unless governance is supported, so an unsupported type returns false without
    // reaching the throw below.
    if (isResourceGovernanceSupported(con, dbType))
    {
      String sql;

      if (SQLSERVER_TYPE.equals(dbType))
      {
        sql = "SELECT rgwg.name FROM sys.dm_resource_governor_workload_groups rgwg "
              + "WHERE rgwg.name = 'groupLowPriority' ";
      }
      else if (ORACLE_TYPE.equals(dbType))
      {
        sql = "SELECT plan FROM DBA_RSRC_PLANS where plan = upper ('Bb_plan')";
      }
      else
      {
        throw new IllegalArgumentException("Unsupported database type: "
                                           + dbType);
      }

      try (Statement stmt = con.createStatement())
      {
        // The result set is closed with the statement by try-with-resources.
        ResultSet results = stmt.executeQuery(sql);
        if (results != null && results.next())
        {
          exists = true;
        }
      }
      catch (SQLException e)
      {
        // A failed query is logged at info level and reported as no governor.
        LogServiceFactory.getInstance()
                         .logInfo("Could not find database priority governor.",
                                  e);
      }
    }

    return exists;
  }

  public static boolean isMSSQLVersionSatisfied(Connection con,
                                                String requiredMSSqlVersion)
    throws SQLException
  {
    boolean isSatisfied = false;

    String mssqlVersion = retrieveSQLVersion(con);

    // A null server version compares below any required version, so it is never satisfied unless
    // the requirement is also null.
    if (0 <= compareVersions(mssqlVersion, requiredMSSqlVersion))
    {
      isSatisfied = true;
    }

    return isSatisfied;

  }

  /**
   * Call SERVERPROPERTY() and retrieve a specified property value about the
   * sql server connected to
   * 
   * @return Property value as string
   * @throws SQLException
   */
  private static String retrieveSQLProperty(String property, Connection con)
    throws SQLException
  {
    String sql = "SELECT SERVERPROPERTY( ? )";
    String value = null;

    PreparedStatement stmt = null;
    ResultSet results = null;

    try
    {
      stmt = con.prepareStatement(sql);
      stmt.setString(1, property);
      results = stmt.executeQuery();
      if (null != results && results.next())
      {
        value = results.getString(1);
      }
    }
    catch (SQLException e)
    {
      // The SQL text becomes the message and the original error is kept as the cause.
      throw new SQLException(sql, e);
    }
    finally
    {
      DbUtil.close(results);
      DbUtil.close(stmt);
    }

    return value;
  }

  private static String retrieveOracleVersion(Connection con)
    throws SQLException
  {
    // Only a non-null banner is cached; an empty result is queried again next time.
    if (_oracleVersion != null)
    {
      return _oracleVersion;
    }

    String sql = " SELECT BANNER FROM v$version ";
    Statement stmt = null;
    ResultSet results = null;

    try
    {
      stmt = con.createStatement();
      results = stmt.executeQuery(sql);
      if (null != results && results.next())
      {
        // Only the first row of v$version is read.
        _oracleVersion = results.getString(1);

      }
    }
    catch (SQLException e)
    {
      throw new SQLException(sql, e);
    }
    finally
    {
      DbUtil.close(results);
      DbUtil.close(stmt);
    }

    return _oracleVersion;
  }

  private static String retrieveSQLVersion(Connection con) throws SQLException
  {
    if (_mssqlVersion == null)
    {
      // Only a non-null result is cached, so a missing property is fetched again on every call.
      _mssqlVersion = retrieveSQLProperty("productversion", con);
    }

    return _mssqlVersion;
  }

  private static String retrieveSQLEdition(Connection con) throws SQLException
  {
    if (_mssqlEdition == null)
    {
      _mssqlEdition = retrieveSQLProperty("edition", con);
    }

    return _mssqlEdition;
  }

  public static boolean isSQLServer2005(Connection con)
  {
    return getSQLServerMajorVersion(con) == SQL_SERVER_MAJOR_VERSION_2005;
  }

  public static boolean isSQLServer2008(Connection con)
  {
    return getSQLServerMajorVersion(con) == SQL_SERVER_MAJOR_VERSION_2008;
  }

  public static boolean isSQLServer2012(Connection con)
  {
    return getSQLServerMajorVersion(con) == SQL_SERVER_MAJOR_VERSION_2012;
  }

  public static boolean isSQLServer2014(Connection con)
  {
    return getSQLServerMajorVersion(con) == SQL_SERVER_MAJOR_VERSION_2014;
  }

  private static int getSQLServerMajorVersion(Connection con)
  {
    try
    {
      String mssqlVersion = retrieveSQLVersion(con);
      // Takes the text before the first dot, e.g. "11.0.2100.60" gives 11; a version with no dot
      // or a null version ends in the RuntimeException below.
      return Integer.parseInt(
          mssqlVersion.substring(0, mssqlVersion.indexOf('.')));
    }
    catch (Exception e)
    {
      // Every failure, including SQLException, is wrapped unchecked, so the isSQLServer checks
      // declare no exceptions.
      throw new RuntimeException("Version info for SQL Server is unavailable", e);
    }
  }

  public static boolean isSQLServerStandardEdition(Connection con)
  {
    try
    {
      String mssqlEdition = retrieveSQLEdition(con);
      // A null edition causes a NullPointerException, which is rethrown as a RuntimeException.
      return mssqlEdition.startsWith("Standard");
    }
    catch (Exception e)
    {
      throw new RuntimeException("Edition info for SQL Server is unavailable", e);
    }
  }

  public static boolean isSQLServerWebEdition(Connection con)
  {
    try
    {
      String mssqlEdition = retrieveSQLEdition(con);
      return mssqlEdition.startsWith("Web");
    }
    catch (Exception e)
    {
      throw new RuntimeException("Edition info for SQL Server is unavailable", e);
    }
  }

  public static boolean isOracleEnterpriseEdition(Connection con)
  {
    try
    {
      String oracleVersion = retrieveOracleVersion(con);
      return oracleVersion.contains("Enterprise");
    }
    catch (Exception e)
    {
      throw new RuntimeException("Version info for Oracle is unavailable", e);
    }
  }

  public static boolean isOracle10G(Connection con)
  {
    try
    {
      String oracleVersion = retrieveOracleVersion(con);
      // Reads the last space-separated word before the first dot, e.g. "... Release 10.2.0.1.0 -
      // Production" gives 10.
      String[] section = oracleVersion.substring(0,
                                                 oracleVersion.indexOf('.'))
                                      .split(" ");
      return (10 == Integer.parseInt(section[section.length - 1]));
    }
    catch (Exception e)
    {
      throw new RuntimeException("Version info for Oracle is unavailable", e);
    }
  }

  /**
   * Get the database priority Consumer group for this connections session.
   * 
   * @param con
   *          connection to run the query against
   * @return Consumer group name
   */
  public static String getCurrentConsumerGroup(Connection con)
  {
    StringBuilder consumerGroupQuery = new StringBuilder();
    consumerGroupQuery.append(" select rcg.name ")
                      .append(" from V$RSRC_CONSUMER_GROUP rcg ")
                      .append("inner join V$RSRC_SESSION_INFO rsi ")
                      .append(" on rcg.id = rsi.current_consumer_group_id ")
                      .append(" where sid = ( select sid from v$session where audsid = sys_context('userenv','sessionid') )");

    String value = null;
    Statement stmt = null;
    ResultSet results = null;

    try
    {
      stmt = con.createStatement();
      results = stmt.executeQuery(consumerGroupQuery.toString());
      if (results != null && results.next())
      {
        value = results.getString(1);
      }
    }
    catch (SQLException e)
    {
      // On failure a marker string is returned instead of null, so callers cannot tell an error
      // from a group with that name by the return type.
      value = ":: ERROR GETTING CONSUMER GROUP ::";
      LogServiceFactory.getInstance().logError("Error getting current consumer group",
                                               e);
    }
    finally
    {
      if (results != null)
      {
        DbUtil.close(results);
      }

      if (stmt != null)
      {
        DbUtil.close(stmt);
      }
    }

    return value;
  }


  /**
   * Returns the schema name that corresponds to the supplied version. Used to ensure that schema names are valid across the
   * supported databases
   * 
   * @param version
   * @return The schema name corresponding to the provided version
   */
  public static String getVersionAsSchemaName(Version version)
  {
    String preRelease = version.getPreRelease();
    // Dots become underscores, e.g. version 1.2.3-rc.1 gives "1_2_3_rc_1".
    String safePreRelease = preRelease == null ? "" : "_" + preRelease.replace('.', '_');

    String buildMetadata = version.getBuildMetadata();
    String safeBuildMetadata = buildMetadata == null ? "" : "_" + buildMetadata.replace('.', '_');

    return String.format("%d_%d_%d%s%s",
                         version.getMajor(),
                         version.getMinor(),
                         version.getPatch(),
                         safePreRelease,
                         safeBuildMetadata);
  }

  /**
   * Parses the provided schemaName and returns a reconstructed version of the name. The schemaName structure format must have
   * been originally created by getVersionAsSchemaName
   * 
   * @param schemaName
   * @return A reconstructed version of the provided name
   * @throws VersionException
   *           If unable to create a Version object from the provided name
   */
  public static Version parseVersionFromSchemaName(String schemaName)
    throws VersionException
  {
    // Inverse of getVersionAsSchemaName only for simple cases: "1_2_3_rc_1" gives "1.2.3-rc.1".
    String[] parts = schemaName.split("_");
    // There has to be at least 3 parts (maj, min, patch)
    if (parts.length < 3)
      return null;

    String baseVer = parts[0] + "." + parts[1] + "." + parts[2];

    // Four parts keep only the base version, and parts after the fifth are dropped, so build
    // metadata is not restored.
    String verToUse = parts.length <= 4 ? baseVer : baseVer + "-" + parts[3] + "." + parts[4];

    return new Version(verToUse);
  }

}
