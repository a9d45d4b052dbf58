/*
 * Exercises the registry entry loader and persister fetched in setUp against the program started
 * by TestProgram. The tests check a save, load, update and delete cycle, and that loadByKey
 * returns the same cached object until a persist replaces it. They also check that an entry saved
 * through the administration database's persister reads back through its loader, and that a host's
 * configuration can be saved and deleted either on a connection the persister obtains or on one
 * the caller lends. Keys and host names carry a System.nanoTime suffix so rows from earlier runs
 * against the same schema cannot be found instead.
 */
package blackboard.persist.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.data.registry.SystemConfigRegistry;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.TestProgram;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;

/**
 * Load and persist through the bound loader and persister, and the loader's cache.
 */
public class SystemRegistryEntryPersistTest
{
  /**
   * Set in setUp only after TestProgram.start, so the Default instances are fetched once the
   * program is running.
   */
  private SystemRegistryEntryDbLoader _loader;
  private SystemRegistryEntryDbPersister _persister;

  @Before
  public void setUp() throws Exception
  {
    // Starts the program once per JVM; later calls only purge the thread's context and set the
    // launcher's running context again, so each test begins with the same context.
    TestProgram.start();
    _loader = SystemRegistryEntryDbLoader.Default.getInstance();
    _persister = SystemRegistryEntryDbPersister.Default.getInstance();
  }

  @Test
  public void saveLoadUpdateDelete() throws Exception
  {
    // The nanoTime suffix makes the key unique per run, so an entry left behind by an earlier
    // failed run cannot satisfy the loads below.
    String key = "persist.test." + System.nanoTime();
    SystemRegistryEntry entry = new SystemRegistryEntry( key, "one" );
    // Persisting a new entry gives it an id, which the next line checks is a valid primary key.
    _persister.persist( entry );
    assertTrue( Id.isValidPkId( entry.getId() ) );
    // loadByKeyFromDb reads the row directly, unlike loadByKey, which the next test shows is
    // answered from a cache.
    assertEquals( "one", _loader.loadByKeyFromDb( key ).getPersistentValue() );

    entry.setValue( "two" );
    // The second persist is on the same object, which now has an id, so the row is expected to be
    // updated; loadById then sees the same key with the new value.
    _persister.persist( entry );
    SystemRegistryEntry loaded = _loader.loadById( entry.getId() );
    assertEquals( key, loaded.getKey() );
    assertEquals( "two", loaded.getPersistentValue() );

    // After deleteByKey a direct database read must throw KeyNotFoundException; reaching fail
    // means the row survived.
    _persister.deleteByKey( key );
    try
    {
      _loader.loadByKeyFromDb( key );
      fail( "deleted entry loaded" );
    }
    catch ( KeyNotFoundException expected )
    {
      // gone
    }
  }

  @Test
  public void cacheServesLoadsUntilPersist() throws Exception
  {
    String key = "persist.cache." + System.nanoTime();
    // No reference to the persisted entry is kept, so every copy used below comes from the loader.
    _persister.persist( new SystemRegistryEntry( key, "one" ) );

    SystemRegistryEntry first = _loader.loadByKey( key );
    // Two loadByKey calls with no persist between them must return the very same object, which
    // shows that the second call came from the cache.
    assertSame( first, _loader.loadByKey( key ) );

    // A separate copy is read past the cache and then changed, so the cached object itself is
    // never modified.
    SystemRegistryEntry changed = _loader.loadByKeyFromDb( key );
    changed.setValue( "two" );
    _persister.persist( changed );
    SystemRegistryEntry after = _loader.loadByKey( key );
    // After the persist, loadByKey must hand back a different object holding the new value, so the
    // persist dropped or replaced the cached entry.
    assertNotSame( first, after );
    assertEquals( "two", after.getPersistentValue() );
    _persister.deleteByKey( key );
  }

  /** A new entry of the administration database is saved without a long value; a host's configuration is saved and deleted. */
  @Test
  public void adminEntryIsCreatedAndHostConfigurationDeleted() throws Exception
  {
    // Persistence manager bound to the administration database's named container; the admin
    // persister and loader are looked up from it by name.
    BbPersistenceManager adminPm = BbPersistenceManager.getInstance(
        DatabaseContainer.getNamedInstance( BbDatabase.getAdminInstanceName() ) );
    // The admin persister's persist is called with null as its second argument; the admin loader
    // then reads the value back by the same key.
    String key = "persist.admin." + System.nanoTime();
    ( (AdminSystemRegistryEntryDbPersister) adminPm.getPersister( "AdminSystemRegistryEntryDbPersister" ) )
        .persist( new AdminSystemRegistryEntry( key, "one" ), null );
    assertEquals( "one", ( (AdminSystemRegistryEntryDbLoader) adminPm.getLoader( "AdminSystemRegistryEntryDbLoader" ) )
        .loadByKey( key ).getPersistentValue() );
    // Cleanup goes through the default persister's deleteByKey with the same key.
    _persister.deleteByKey( key );

    String host = "host-" + System.nanoTime();
    SystemConfigRegistry config = new SystemConfigRegistry();
    config.setHostName( host );
    // The host name is unique per run and is repeated in the configuration properties as the full
    // host name.
    config.setBbConfigProps( "bbconfig.appserver.fullhostname=" + host );
    SystemConfigRegistryDbPersister.Default.getInstance().persist( config );
    SystemConfigRegistryDbLoader configs = SystemConfigRegistryDbLoader.Default.getInstance();
    // The row is deleted by the id that the loader finds for the host name, after which a lookup
    // by host name must throw KeyNotFoundException.
    SystemConfigRegistryDbPersister.Default.getInstance().deleteById( configs.loadByHostName( host ).getId() );
    try
    {
      configs.loadByHostName( host );
      fail( "deleted host configuration loaded" );
    }
    catch ( KeyNotFoundException expected )
    {
      // gone
    }
  }

  /** A host's configuration is saved and deleted on the caller's connection, which stays open for the caller. */
  @Test
  public void hostConfigurationOnCallersConnectionLeavesItOpen() throws Exception
  {
    String host = "host-" + System.nanoTime();
    SystemConfigRegistry config = new SystemConfigRegistry();
    config.setHostName( host );
    config.setBbConfigProps( "bbconfig.appserver.fullhostname=" + host );
    // An administration connection taken from ConnectionManager; the persister's two-argument
    // methods work on it and must leave it open.
    Connection con = ConnectionManager.getAdministrationConnection();
    try
    {
      SystemConfigRegistryDbPersister.Default.getInstance().persist( config, con );
      // Checked after each call, because a closed connection would make the delete that follows
      // fail.
      assertFalse( con.isClosed() );
      SystemConfigRegistryDbPersister.Default.getInstance().deleteById( config.getId(), con );
      assertFalse( con.isClosed() );
    }
    finally
    {
      // Released in finally, so the connection goes back to ConnectionManager even when an
      // assertion fails.
      ConnectionManager.releaseAdministrationConnection( con );
    }
  }
}
