/*
 * Writes pairs of system registry entries under keys taken from the clock. One test writes through
 * performTransaction with the connection it hands in, and another through a Writer proxy from
 * TransactionInterfaceFactory whose method carries @Transaction. Both check that a failure after
 * both saves leaves neither entry stored, while a run without failure stores both. Two more tests
 * check that performOperation keeps a pinned connection pinned, and that a load inside a
 * transaction PostgreSQL has aborted reports an SQLException as its cause.
 */
package blackboard.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.platform.TestProgram;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/**
 * Work done in one transaction (performTransaction, or @Transaction through TransactionInterfaceFactory) is
 * committed together and rolled back together.
 */
public class TransactionTest
{
  public interface Writer
  {
    @Transaction
    void write( String key1, String key2, boolean fail ) throws PersistenceException;
  }

  /**
   * Saves one entry with the value "v" on the given connection; the annotated writer passes null.
   */
  private static void save( String key, Connection con ) throws Exception
  {
    SystemRegistryEntryDbPersister.Default.getInstance().persist( new SystemRegistryEntry( key, "v" ), con );
  }

  /** Whether the key is stored (read from the database, not the registry cache). */
  private static boolean exists( String key ) throws PersistenceException
  {
    try
    {
      SystemRegistryEntryDbLoader.Default.getInstance().loadByKeyFromDb( key );
      return true;
    }
    catch ( KeyNotFoundException e )
    {
      return false;
    }
  }

  private static void writeBoth( final String key, final boolean fail ) throws Exception
  {
    // Both entries are saved on the transaction's connection, and the failure is thrown only after
    // both saves, so the rollback must undo rows already written.
    ConnectionManager.getDefaultInstance().performTransaction( new DatabaseTransaction( "test" )
    {
      public void run( Connection con ) throws PersistenceException
      {
        try
        {
          save( key + ".1", con );
          save( key + ".2", con );
        }
        catch ( Exception e )
        {
          throw new PersistenceException( e );
        }
        if ( fail )
        {
          throw new PersistenceException( "fail" );
        }
      }
    } );
  }

  @Test
  public void performTransactionCommitsAndRollsBackTogether() throws Exception
  {
    TestProgram.start();
    String key = "persist.tx." + System.nanoTime();
    try
    {
      writeBoth( key, true );
      fail( "no failure" );
    }
    catch ( PersistenceException expected )
    {
      // Checking the first key is enough: it was written before the failure, so its absence shows
      // the rollback.
      assertFalse( exists( key + ".1" ) );
    }
    writeBoth( key, false );
    assertTrue( exists( key + ".1" ) && exists( key + ".2" ) );
  }

  @Test
  public void transactionAnnotationRollsBack() throws Exception
  {
    TestProgram.start();
    String key = "persist.txa." + System.nanoTime();
    // The saves pass no connection, so rolling them back together depends on the proxy running
    // write in one transaction for the @Transaction method.
    Writer writer = TransactionInterfaceFactory.getInstance( Writer.class, new Writer()
    {
      public void write( String key1, String key2, boolean fail ) throws PersistenceException
      {
        try
        {
          save( key1, null );
          save( key2, null );
        }
        catch ( Exception e )
        {
          throw new PersistenceException( e );
        }
        if ( fail )
        {
          throw new PersistenceException( "fail" );
        }
      }
    } );
    try
    {
      writer.write( key + ".1", key + ".2", true );
      fail( "no failure" );
    }
    catch ( PersistenceException expected )
    {
      assertFalse( exists( key + ".1" ) );
    }
    writer.write( key + ".1", key + ".2", false );
    assertTrue( exists( key + ".1" ) && exists( key + ".2" ) );
  }

  @Test
  public void pinnedConnectionStaysPinnedAfterAnOperation() throws Exception
  {
    TestProgram.start();
    ConnectionManager cm = ConnectionManager.getDefaultInstance();
    // The test expects getConnection to return the pinned connection until cleanPinnedConnections,
    // which runs in finally so that later tests do not share it.
    cm.pinConnection();
    try
    {
      Connection pinned = cm.getConnection();
      cm.performOperation( new DatabaseOperation()
      {
        public void run()
        {
        }
      }, pinned );
      // Running an operation on the pinned connection must not release or unpin it; the next
      // getConnection returns the very same object.
      assertSame( pinned, cm.getConnection() );
    }
    finally
    {
      cm.cleanPinnedConnections();
    }
  }

  @Test
  public void loadInAnAbortedTransactionReportsItsError() throws Exception
  {
    TestProgram.start(); // the context's user is not loaded yet
    ConnectionManager.getDefaultInstance().performTransaction( new DatabaseTransaction( "aborted" )
    {
      public void run( Connection con ) throws PersistenceException
      {
        try ( Statement stmt = con.createStatement() )
        {
          // The unknown column makes this statement fail, and PostgreSQL then rejects every later
          // statement in the transaction until it ends.
          stmt.execute( "SELECT no_such_column FROM system_registry" );
        }
        catch ( SQLException e )
        {
          // PostgreSQL has aborted the transaction
        }
        try
        {
          SystemRegistryEntryDbLoader.Default.getInstance().loadByKeyFromDb( "persist.aborted", con );
          fail( "no failure" );
        }
        catch ( PersistenceException e )
        {
          // The loader must report the database error as its cause rather than fail in some other
          // way; the cause is printed as the message if the check fails.
          assertTrue( String.valueOf( e.getCause() ), e.getCause() instanceof SQLException );
        }
      }
    } );
  }
}
