package blackboard.platform.reporting.service.birt.jdbc;

import java.sql.SQLException;

/**
 * Oracle driver class to wrap the original driver.
 */
public class OracleDriver extends AbstractDriverWrapper
{
  /**
   * Create a driver.
   * 
   * @throws SQLException
   */
  public OracleDriver()
    throws SQLException
  {
    // The wrapped driver is named by class name only, so this class compiles without the vendor
    // jar on the classpath.
    super("oracle.jdbc.OracleDriver");
  }

}
