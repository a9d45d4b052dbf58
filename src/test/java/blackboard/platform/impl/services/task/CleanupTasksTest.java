/*
 * Starts the test program once for the class. Each test sets up files, cache token rows or a
 * registry value that a clean-up task should change, runs the task by its key through
 * forceRunTask, and polls with waitFor until the effect shows before asserting. The log rotation
 * test calls LogRotationTask.rotateLogs directly instead.
 */
package blackboard.platform.impl.services.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.BbServiceManager;
import blackboard.platform.TestProgram;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The clean-up tasks of tasks.xml, run through the task service, empty the recycle bin of old
 * files, prune cache_tokens to the latest row per key and refresh the system registry cache.
 */
public class CleanupTasksTest
{
  @BeforeClass
  public static void start()
  {
    TestProgram.start();
  }

  @Test
  public void recycleBinCleanupRemovesOldRecycledFilesAndKeepsNewOnes() throws Exception
  {
    File dir = new File( ConfigurationServiceFactory.getInstance().getSharedContentDir(), "cleanup-test" );
    dir.mkdirs();
    File oldFile = new File( dir, "old-" + System.nanoTime() );
    File newFile = new File( dir, "new-" + System.nanoTime() );
    Files.write( oldFile.toPath(), "old".getBytes() );
    Files.write( newFile.toPath(), "new".getBytes() );
    // The test expects each recycled file to land under the same name in a cleanup-test
    // subdirectory of the recycle directory.
    FileUtil.recycle( oldFile );
    FileUtil.recycle( newFile );
    File bin = new File( FileSystemServiceFactory.getInstance().getRecycleDirectory(), "cleanup-test" );
    File oldRecycled = new File( bin, oldFile.getName() );
    File newRecycled = new File( bin, newFile.getName() );
    // older than the 168 hours the entry retains
    assertTrue( oldRecycled.setLastModified( System.currentTimeMillis() - 200L * 3600L * 1000L ) );

    assertTrue( TaskManagerServiceFactory.getInstance().forceRunTask( "bb.recyclebin.cleanup" ) );
    // waitFor returns on timeout without failing, so the assertions below report a task that never
    // finished.
    waitFor( () -> !oldRecycled.exists() );
    assertFalse( oldRecycled.exists() );
    assertTrue( newRecycled.exists() );
  }

  @Test
  public void logRotationKeepsALogNamedWithTodaysUnderscoredDate() throws Exception
  {
    String today = new SimpleDateFormat( "yyyy_MM_dd" ).format( new Date() );
    // The file name carries today's date in yyyy_MM_dd form.
    File log = new File( ConfigurationServiceFactory.getInstance().getBlackboardDir(), "logs/rotation-test-" + today + ".log" );
    Files.write( log.toPath(), "in use".getBytes() );
    LogRotationTask.rotateLogs();
    assertTrue( log.exists() );
    // The log is removed afterwards, so later runs do not find it.
    Files.delete( log.toPath() );
  }

  @Test
  public void cacheTokenCleanupKeepsTheLatestTokenPerKey() throws Exception
  {
    BbPersistenceManager pm = BbServiceManager.getPersistenceService().getDbPersistenceManager();
    for ( int i = 0; i < 3; i++ )
    {
      // Each refresh adds a plugin_synch token row. The short sleep keeps their last_modified
      // values apart, so the newest one is unique.
      pm.refreshLoader( "PlugInDbLoader" );
      Thread.sleep( 10 );
    }
    // The newest timestamp is read before the task runs, so the kept row can be checked against
    // it.
    String latest = query( "SELECT max(last_modified)::text FROM cache_tokens WHERE cache_key = 'plugin_synch'" );
    assertTrue( new JdbcQueryHelper( "SELECT count(*) FROM cache_tokens WHERE cache_key = 'plugin_synch'" ).getFirstInt( 0 ) >= 3 );

    assertTrue( TaskManagerServiceFactory.getInstance().forceRunTask( "bb.cache.token.cleanup" ) );
    // One string holds the count and the newest time, such as "1 " followed by the timestamp. A
    // single comparison then checks both that one row remains and that it is the latest.
    String kept = "SELECT count(*) || ' ' || max(last_modified)::text FROM cache_tokens WHERE cache_key = 'plugin_synch'";
    waitFor( () -> query( kept ).startsWith( "1 " ) );
    assertEquals( "1 " + latest, query( kept ) );
  }

  @Test
  public void systemRegistryUpdateCacheSeesAValueChangedInTheDatabase() throws Exception
  {
    String key = "cleanup_test_key";
    SystemRegistryUtil.setString( key, "before" );
    assertEquals( "before", SystemRegistryUtil.getString( key, null ) );
    // The nanoTime suffix makes the value differ from any value left by an earlier run.
    String value = "after-" + System.nanoTime();
    // Writing to the table directly bypasses SystemRegistryUtil, so the cached "before" is still
    // returned until the task refreshes the cache.
    new JdbcQueryHelper( "UPDATE system_registry SET registry_value = ? WHERE registry_key = ?" ).setString( 1, value )
        .setString( 2, key ).executeUpdate();
    assertEquals( "before", SystemRegistryUtil.getString( key, null ) );

    assertTrue( TaskManagerServiceFactory.getInstance().forceRunTask( "bb.systemregistry.updatecache" ) );
    waitFor( () -> value.equals( SystemRegistryUtil.getString( key, null ) ) );
    assertEquals( value, SystemRegistryUtil.getString( key, null ) );
  }

  private static String query( String sql )
  {
    // Returns the first column of the first row as text, or null when the query returns no row.
    return new JdbcQueryHelper( sql ).getFirstString( null );
  }

  /** forceRunTask runs the task on a thread of its own: waits up to 20 seconds for its result. */
  private static void waitFor( BooleanSupplier done ) throws InterruptedException
  {
    // Checks the condition before each 100 ms sleep, at most 200 times. It returns as soon as done
    // is true, and returns silently on timeout.
    for ( int i = 0; i < 200 && !done.getAsBoolean(); i++ )
    {
      Thread.sleep( 100 );
    }
  }
}
