/*
 * Launches SystemInfoWriter through TestProgram.launch, finds the report it wrote by comparing the
 * directory's file names before and after, and checks sections of that report.
 */
package blackboard.platform.system;

import static org.junit.Assert.assertTrue;

import blackboard.platform.TestProgram;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * <code>-A blackboard.platform.system.SystemInfoWriter</code> writes its report under
 * <code>&lt;home&gt;/logs/system-info/</code>.
 */
public class SystemInfoWriterTest
{
  @Test
  public void writesTheReportUnderTheLogs() throws Exception
  {
    TestProgram.start();
    File dir = new File( TestProgram.SERVICE_CONFIG.getParentFile().getParentFile(), "logs/system-info" );
    // list() returns null while the directory does not exist, and that case counts as no earlier
    // files.
    Set<String> before = new HashSet<String>( Arrays.asList( dir.list() == null ? new String[ 0 ] : dir.list() ) );

    String[] out = new String[ 1 ];
    int status = TestProgram.launch( out, "-A", SystemInfoWriter.class.getName() );

    // Exit status 0 or 1 passes; out[0], filled by launch, is the message on failure.
    assertTrue( out[ 0 ], status == 0 || status == 1 );
    File report = null;
    for ( File f : dir.listFiles() )
    {
      // Keeps the last file not seen before the launch; if several new files appear, the last one
      // listed wins.
      report = before.contains( f.getName() ) ? report : f;
    }
    assertTrue( "no new report in " + dir, report != null );
    String text = new String( Files.readAllBytes( report.toPath() ), "UTF-8" );
    assertTrue( text.contains( "Operating system" ) );
    // The registry section runs through the program's loaders as the launcher's user.
    String registry = text.substring( text.indexOf( "System registry" ), text.indexOf( "Licences" ) );
    assertTrue( registry, registry.contains( "release_number" ) );
    // The product name comes from the license_info bundle, not its raw key.
    String licences = text.substring( text.indexOf( "Licences" ), text.indexOf( "Memory" ) );
    assertTrue( licences, licences.contains( "Learning Platform" ) && !licences.contains( "product_name_long" ) );
  }
}
