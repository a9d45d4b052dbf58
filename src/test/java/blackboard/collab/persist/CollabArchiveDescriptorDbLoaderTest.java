/*
 * Inserts one archive descriptor row straight into the table for a session key taken from the
 * clock, then loads the archives by that session's Id and expects exactly that row back.
 */
package blackboard.collab.persist;

import static org.junit.Assert.assertEquals;

import blackboard.collab.data.CollabArchiveDescriptor;
import blackboard.collab.data.CollabSession;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.platform.TestProgram;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.Test;

/**
 * The archives that a collaboration session recorded are loaded for the session.
 */
public class CollabArchiveDescriptorDbLoaderTest
{
  @Test
  public void archivesAreLoadedBySession() throws Exception
  {
    TestProgram.start();
    // The nanosecond clock modulo one billion fits in an int and is unlikely to match sessions
    // from earlier runs, so the size check sees only this row.
    int sessionPk = (int) ( System.nanoTime() % 1000000000L );
    Connection con = ConnectionManager.getDefaultConnection();
    try ( PreparedStatement insert = con.prepareStatement(
        "INSERT INTO collab_archive_descriptor (pk1, collab_session_pk1, title, create_date, is_available)"
        + " VALUES (nextval('collab_archive_descriptor_seq'), ?, ?, current_timestamp, 'Y')" ) )
    {
      insert.setInt( 1, sessionPk );
      insert.setString( 2, "Week 1 lecture" );
      insert.executeUpdate();
    }
    finally
    {
      // The default connection is released even if the insert fails.
      ConnectionManager.releaseDefaultConnection( con );
    }

    Id sessionId = Id.generateId( CollabSession.DATA_TYPE, sessionPk );
    List<CollabArchiveDescriptor> archives = CollabArchiveDescriptorDbLoader.Default.getInstance().loadBySessionId( sessionId );
    assertEquals( 1, archives.size() );
    assertEquals( "Week 1 lecture", archives.get( 0 ).getTitle() );
  }
}
