/*
 * Takes a snapshot of the installed database as one comma-separated string of counts, read over a
 * plain JDBC connection with the settings in bb-config.properties. It then reruns the installer
 * through TestSchema.update and expects the same string. The comparison covers counts only, so the
 * test fails when the rerun changes the number of columns, sequences, registry rows, instance rows
 * or history entries.
 */
package blackboard.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.platform.TestProgram;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.install.impl.SystemHistoryManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/**
 * The installer creates the shipped tables, sequences, functions and seed rows, and a second run changes
 * nothing.
 */
public class SchemaInstallTest
{
  private static String snapshot() throws Exception
  {
    Properties props = new Properties();
    try ( InputStream in = new FileInputStream( new File( TestSchema.HOME, "config/bb-config.properties" ) ) )
    {
      props.load( in );
    }
    // The URL is built from the same host, port and instance keys that TestSchema uses, and the
    // password falls back to an empty string when its key is absent.
    String url = "jdbc:postgresql://" + props.getProperty( "bbconfig.database.server.fullhostname" ) + ":"
                 + props.getProperty( "bbconfig.database.server.portnumber" ) + "/"
                 + props.getProperty( "bbconfig.database.server.instancename" );
    try ( Connection con = DriverManager.getConnection( url, props.getProperty( "bbconfig.database.user" ),
                                                        props.getProperty( "bbconfig.database.password", "" ) );
          Statement stmt = con.createStatement();
          ResultSet rs = stmt.executeQuery(
              "SELECT (SELECT count(*) FROM information_schema.columns WHERE table_schema = 'public')"
              + " || ',' || (SELECT count(*) FROM information_schema.sequences)"
              + " || ',' || (SELECT count(*) FROM pg_proc WHERE proname = 'system_registry_cr')"
              + " || ',' || (SELECT count(*) FROM system_registry)"
              + " || ',' || (SELECT count(*) FROM bb_instance) || ',' || (SELECT count(*) FROM bb_instance_host)"
              + " || ',' || (SELECT count(*) FROM system_history)" ) )
    {
      rs.next();
      return rs.getString( 1 );
    }
  }

  @Test
  public void installIsCompleteAndRepeatable() throws Exception
  {
    TestProgram.start();
    String before = snapshot();
    // The pattern requires exactly one system_registry_cr function, one bb_instance row and one
    // bb_instance_host row, and at least one system_history row; columns, sequences and registry
    // rows may be any number. The snapshot itself serves as the failure message.
    assertTrue( before, before.matches( "\\d+,\\d+,1,\\d+,1,1,[1-9]\\d*" ) );
    // the install recorded the version it installed, which the system history gives first
    assertEquals( ConfigurationServiceFactory.getInstance().getBbProperty( "bbconfig.version.number" ),
                  SystemHistoryManagerFactory.getInstance().getSystemHistoryNoEntitlementCheck().get( 0 ).getVersion() );

    TestSchema.update();

    // A second install must leave every count as it was.
    assertEquals( before, snapshot() );
  }
}
