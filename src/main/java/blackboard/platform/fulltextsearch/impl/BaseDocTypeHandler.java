/*
 * Gives document-type handlers a shared algorithm for index changes. A delete removes index
 * entries whose docId term equals the id, and an update is that delete followed by the subclass's
 * insert. A rebuild happens in the database: this doc type's rows in ft_index_update_event are
 * replaced with one insert event per row of the subclass's base table. Subclasses supply the doc
 * type, which also serves as the index name, the base table and the insert logic.
 */
package blackboard.platform.fulltextsearch.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.fulltextsearch.DocTypeHandler;
import blackboard.platform.fulltextsearch.FullTextSearchException;
import blackboard.platform.fulltextsearch.IndexUpdater;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.lucene.index.Term;

/**
 * Abstract base class implementation of {@link DocTypeHandler} that provides a generic algorithm
 * for deletion and updates.
 */
public abstract class BaseDocTypeHandler implements DocTypeHandler
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void doDelete(String id, IndexUpdater indexUpdater)
  {
    // Only documents whose docId field holds exactly this string match, so the id must be spelled
    // the same way it was when the document was indexed.
    Term idTerm = new Term("docId", id);
    try
    {
      indexUpdater.deleteDocuments(idTerm);
    }
    catch (Exception e)
    {
      // Index corruption and IO errors from the updater all come out as FullTextSearchException.
      throw new FullTextSearchException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public abstract void doInsert(String id, IndexUpdater updater);

  /**
   * {@inheritDoc}
   */
  @Override
  public void doUpdate(String id, IndexUpdater updater)
  {
    // The delete comes first so the re-inserted document does not sit beside its old copy; if the
    // delete throws, no insert is attempted.
    doDelete(id, updater);
    doInsert(id, updater);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public abstract String getDocType();

  protected abstract String getBaseTableName();

  /**
   * {@inheritDoc}
   */
  @Override
  public String getIndexName()
  {
    return getDocType();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void doIndexRebuild() throws FullTextSearchException, SQLException
  {
    String txName = "BaseDocTypeHandler.doIndexRebuild( )";
    try
    {
      // The cleanup and the repopulate both run inside the one DatabaseTransaction body, on the
      // same connection.
      ConnectionManager.getDefaultInstance().performTransaction(new DatabaseTransaction(txName)
      {
        @Override
        public void run(Connection con) throws PersistenceException
        {
          // Clearing this doc type's pending events first means the repopulate leaves one insert
          // event per base-table row instead of adding to older events.
          String eventsCleanupStmt = "delete from ft_index_update_event where document_type = ? ";
          PreparedStatement eventsCleanuppreparedStmt = null;

          StringBuilder eventsPopulateStmt = getEventsPopulateQuery();
          PreparedStatement eventsPopulatePreparedStmt = null;

          try
          {
            eventsCleanuppreparedStmt = con.prepareStatement(eventsCleanupStmt);
            eventsCleanuppreparedStmt.setString(1, getDocType());
            eventsCleanuppreparedStmt.executeUpdate();

            eventsPopulatePreparedStmt = con.prepareStatement(eventsPopulateStmt.toString());
            eventsPopulatePreparedStmt.setString(1, getDocType());
            eventsPopulatePreparedStmt.setDate(2, new Date(System.currentTimeMillis()));
            eventsPopulatePreparedStmt.executeUpdate();
          }
          catch (SQLException e)
          {
            // SQL errors become PersistenceException here, and the outer catch wraps that again in
            // FullTextSearchException.
            throw new PersistenceException("Unable to clean up and/or repopulate full text search events for " + getDocType(), e);
          }
        }

        // Builds an INSERT ... SELECT. On a database without auto-increment keys it reads insert
        // into ft_index_update_event( pk1, document_type, document_id, event_type, event_date )
        // select <sequence next value>, ?, pk1, 'I', ? from <base table>. Where keys
        // auto-increment, the pk1 column and the sequence expression are left out.
        private StringBuilder getEventsPopulateQuery()
        {
          DbType type = BbDatabase.getDefaultInstance().getType();
          StringBuilder eventsPopulateStmt = new StringBuilder();

          eventsPopulateStmt.append("insert into ft_index_update_event( ");
          if (!type.getProperties().usesAutoIncrementPrimaryKeys())
          {
            eventsPopulateStmt.append("pk1, ");
          }
          eventsPopulateStmt.append("document_type,  document_id, event_type,  event_date )");
          eventsPopulateStmt.append("  select ");
          if (!type.getProperties().usesAutoIncrementPrimaryKeys())
          {
            eventsPopulateStmt.append(type.getDML().sequenceNextVal("ft_index_update_event"));
            eventsPopulateStmt.append(",");
          }

          // The first placeholder takes the doc type and the second the date. Each base-table pk1
          // becomes a document_id with event type 'I'.
          eventsPopulateStmt.append(" ?, pk1, 'I', ? from ");
          eventsPopulateStmt.append(getBaseTableName());
          return eventsPopulateStmt;
        }
      });
    }
    catch (Exception e)
    {
      throw new FullTextSearchException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getIdString(Id id)
  {
    // The id string is the Id's hashCode in decimal, so a hashCode of 42 gives "42"; the service's
    // registerEvent stores this value as document_id.
    return String.valueOf(id.hashCode());
  }
}
