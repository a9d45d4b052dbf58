package blackboard.platform.reporting.service.birt.jdbc;

import java.sql.SQLException;

/**
 * MSSQL driver class to wrap the original driver.
 */
public class MssqlDriver extends AbstractDriverWrapper
{
  /**
   * Create a driver.
   * 
   * @throws SQLException
   */
  public MssqlDriver()
    throws SQLException
  {
    // The wrapped driver is named by class name only, so this class compiles without the vendor
    // jar on the classpath.
    super("com.inet.tds.TdsDriver");
  }

}
